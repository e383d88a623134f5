/*
 * Sends one JSON POST to the configured server API off the main thread and passes the parsed
 * JsonModel to an HttpCallBack. The constructor fixes the full URL, the body object, the
 * authorization code and the progress dialog; arguments to execute() are ignored. onPreExecute
 * always shows the dialog, doInBackground serializes the body, posts it and parses the reply, and
 * onPostExecute opens the login screen on status 401, runs the callback, then dismisses the
 * dialog. Reply handling matches HttpGetAsyncTask field for field.
 */
package com.elvatia.esale.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elvatia.esale.LoginDialogActivity;
import com.elvatia.esale.MyApp;
import com.elvatia.esale.R;
import com.elvatia.esale.model.JsonModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpPost异步加载
 * 
 */
public class HttpPostAsyncTask extends AsyncTask<String, Integer, JsonModel> {
	private String requestUrl;
	private HttpCallBack callBack;
	/**
	 * Source of the request body; read in doInBackground, where an arrparam entry replaces the
	 * whole object.
	 */
	private JSONObject param;

	private Context context;
	private ProgressDialog progressDialog;
	private String msg;
	/**
	 * Taken from MyApp at construction; when it is null, the request carries no Authorization
	 * header.
	 */
	private String authorizeCode;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Unlike the GET task, the context here must be an Activity.
	 */
	public HttpPostAsyncTask(Activity context, String url, JSONObject param,
			HttpCallBack callBack) {
		this.requestUrl = context.getString(R.string.server_api) + url;
		this.callBack = callBack;
		this.param = param;
		this.context = context;

		// 获取授权编码
		authorizeCode = MyApp.getInstance().getAuthorizeCode();

		progressDialog = new ProgressDialog(this.context);
		msg = "正在加载...";
	}

	@Override
	protected JsonModel doInBackground(String... args) {
		JsonModel jsonModel = new JsonModel();

		HttpPost httpPost = new HttpPost(requestUrl);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

		if (authorizeCode != null) {
			httpPost.addHeader("Authorization",
					String.format("Basic %s", authorizeCode));
		}

		try {
			String paramStr;
			// An arrparam array is sent bare: {"arrparam":[{"id":1}]} posts [{"id":1}], while any
			// other object is posted whole.
			if(param.has("arrparam")) {
				paramStr = param.getJSONArray("arrparam").toString();
			} else {
				paramStr = param.toString();
			}
			
			// Encoded as UTF-8 to match the charset declared in Content-Type.
			StringEntity se = new StringEntity(paramStr, "utf-8");
			httpPost.setEntity(se);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpPost);

			// On 200, status and msg are required; data is optional, and page, total and records
			// are read only when a list is present.
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResp.getEntity(),
						"UTF-8");
				
				// 同时返回状态码、提示消息、单条数据
				JSONObject jobj = new JSONObject(result);
				jsonModel.setStatus(jobj.getInt("status"));
				jsonModel.setMsg(jobj.getString("msg"));

				if (jobj.has("data") && !jobj.isNull("data")) {
					jsonModel.setData(jobj.getJSONObject("data"));
				}

				// 同时返回状态码、提示消息、信息列表
				if (jobj.has("list") && !jobj.isNull("list")) {
					jsonModel.setList(jobj.getJSONArray("list"));
					jsonModel.setPage(jobj.getInt("page"));
					jsonModel.setTotal(jobj.getInt("total"));
					jsonModel.setRecords(jobj.getInt("records"));
				}

			} else if (httpResp.getStatusLine().getStatusCode() == 401) {
				jsonModel.setStatus(401);
				jsonModel.setMsg("验证失败");
				Log.i("HttpPost", "HttpPost验证失败");

			} else {
				String result = EntityUtils.toString(httpResp.getEntity(),
						"UTF-8");

				JSONObject jobj = new JSONObject(result);
				if (jobj.has("Message") && !jobj.isNull("Message")) {
					// A non-200, non-401 reply carrying Message is also marked 401 and so opens
					// login; otherwise msg holds the raw body and status is not set.
					jsonModel.setStatus(401);
					jsonModel.setMsg(jobj.getString("Message"));
				} else {
					jsonModel.setMsg(result);
				}

				Log.i("HttpPost", "HttpPost请求失败");
				Log.i("HttpPost", result);
			}

		} catch (ClientProtocolException e) {
			// Errors are only printed; the callback still runs with the partly filled model.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonModel;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(JsonModel result) {
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(JsonModel result) {
		super.onPostExecute(result);
		// An unknown or lost session: the login form renews it and returns here.
		if (result.status == 401) {
			context.startActivity(new Intent(context, LoginDialogActivity.class));
		}
		if (callBack != null) {
			try {
				callBack.execute(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Dismissed without a check, since onPreExecute shows the dialog whatever msg holds.
		progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
