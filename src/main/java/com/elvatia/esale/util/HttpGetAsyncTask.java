/*
 * Performs one GET against the configured server API off the main thread and turns the reply into
 * a JsonModel for an HttpCallBack. The constructor fixes the base URL, the authorization code and
 * the progress dialog. onPreExecute shows the dialog, doInBackground sends the request and parses
 * the reply, and onPostExecute opens the login screen on status 401, runs the callback, then
 * dismisses the dialog.
 */
package com.elvatia.esale.util;

import android.annotation.SuppressLint;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpGet异步加载
 * 
 */
public class HttpGetAsyncTask extends AsyncTask<String, Integer, JsonModel> {
	private String requestUrl;
	private HttpCallBack callBack;

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Dialog text; setting it to null before execute() means the dialog is neither shown nor
	 * dismissed.
	 */
	private String msg;
	/**
	 * Read from MyApp in the constructor; when it is null, no Authorization header is sent.
	 */
	private String authorizeCode;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public HttpGetAsyncTask(Context context, String url, HttpCallBack callBack) {
		this.requestUrl = context.getString(R.string.server_api) + url;
		this.callBack = callBack;
		this.context = context;

		// 获取授权编码
		authorizeCode = MyApp.getInstance().getAuthorizeCode();

		progressDialog = new ProgressDialog(this.context);
		msg = "正在加载...";
	}

	@Override
	protected JsonModel doInBackground(String... args) {
		// Only the first argument is used, as a URL suffix: url "goods?" with args[0] "id=5"
		// requests the server_api string plus "goods?id=5".
		if (args.length > 0 && args[0] != null) {
			this.requestUrl += args[0];
		}

		JsonModel jsonModel = new JsonModel();
		HttpGet httpGet = new HttpGet(this.requestUrl);
		httpGet.setHeader("Accept", "application/json");

		if (authorizeCode != null) {
			httpGet.addHeader("Authorization",
					String.format("Basic %s", authorizeCode));
		}

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpGet);
			// A 200 body must hold status and msg; page, total and records are required only when
			// list is present.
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
				// The body is not read; status 401 makes onPostExecute open the login screen.
				jsonModel.setStatus(401);
				jsonModel.setMsg("验证失败");
				Log.i("HttpGet", "HttpGet验证失败");

			} else {
				String result = EntityUtils.toString(httpResp.getEntity(),
						"UTF-8");

				JSONObject jobj = new JSONObject(result);
				// Any other status whose body has a Message field is also marked 401, so it leads
				// to login too; otherwise the raw body becomes msg and status is left unset.
				if (jobj.has("Message") && !jobj.isNull("Message")) {
					jsonModel.setStatus(401);
					jsonModel.setMsg(jobj.getString("Message"));
				} else {
					jsonModel.setMsg(result);
				}

				Log.i("HttpGet", "HttpGet请求失败");
				Log.i("HttpGet", result);
			}

		} catch (ClientProtocolException e) {
			// Failures are only printed, so the callback still gets the model with whatever was
			// set before the failure.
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
		// Login is started before the callback, which still receives the 401 model.
		if (callBack != null) {
			try {
				callBack.execute(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (msg != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (msg != null) {
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
