/*
 * Lets the user split an outgoing quantity of one goods item and colour across storage spaces,
 * using a bundled HTML page. onCreate copies the rows already chosen from MyApp's shared list into
 * data and sums their quantities into dataQty. It then fetches the available spaces and builds the
 * WebView only when that request succeeds. The page reads and changes data, qty and dataQty
 * through the androidInterface bridge. setSpace puts data back into MyApp and finishes with
 * RESULT_OK, while close finishes with no result.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageSpaceOutActivity extends Activity {
	WebView webView;
	Handler mHandler;
	/**
	 * Space list from the server; it stays null until the request succeeds, and that success is
	 * also when the page is loaded.
	 */
	JSONArray jdatas;
	private Toast toast;
	/**
	 * Rows currently assigned, each a map with storageId, colorCode, spaceName, qty and goodsId;
	 * every change to it also adjusts dataQty.
	 */
	List<HashMap<String, Object>> data;
	String goodsId;
	String storageId;
	String colorCode;
	int qty;
	/**
	 * Running total of qty over data, so the page can compare it with qty without summing the rows
	 * itself.
	 */
	int dataQty;

	@SuppressLint({ "SetJavaScriptEnabled", "ShowToast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storagespace);
		// 设置窗体大小
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = WindowManager.LayoutParams.FILL_PARENT;
		wlp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(wlp);

		// A single toast is reused, so each message replaces the text of the one already on
		// screen.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		data = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> list = MyApp.getInstance().getList();
		// Each row is rebuilt as a fresh map with only these five keys; for example, rows with qty
		// 3 and 5 give dataQty 8.
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> map = list.get(i);
			HashMap<String, Object> newMap = new HashMap<String, Object>();
			newMap.put("storageId", map.get("storageId"));
			newMap.put("colorCode", map.get("colorCode"));
			newMap.put("spaceName", map.get("spaceName"));
			newMap.put("qty", map.get("qty"));
			newMap.put("goodsId", map.get("goodsId"));
			data.add(newMap);
			// qty may be held as a number or a string, so it is parsed from toString; a
			// non-numeric value throws NumberFormatException.
			int iQty = Integer.parseInt(map.get("qty").toString());
			dataQty += iQty;
		}
		// The shared list now holds the rows being edited, so a screen recreated after a rotation
		// starts from them. setStorageSpace hands the edited list back.
		MyApp.getInstance().setList(data);

		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		storageId = intent.getStringExtra("storageId");
		colorCode = intent.getStringExtra("colorCode");

		// The qty extra is sent as a string; if it is missing or not numeric, parseInt throws and
		// onCreate fails.
		qty = Integer.parseInt(intent.getStringExtra("qty"));

		String requestUrl = "Outstorage/StorageSpaceOut";
		requestUrl += "?storageId=" + storageId;
		requestUrl += "&goodsId=" + goodsId;
		requestUrl += "&colorCode=" + colorCode;

		new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
			@SuppressLint("ShowToast")
			public void execute(JsonModel result) {
				// On failure the page is never loaded, so the bridge is never used with jdatas
				// still null.
				if (result.status == 200) {
					jdatas = result.list;
					initWebView();
				} else {
					Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();

	}

	/**
	 * The bridge object is registered as androidInterface before loadUrl, so the page's script can
	 * call it as soon as it runs.
	 */
	void initWebView() {
		// 加载需要显示的网页
		webView = (WebView) findViewById(R.id.webView1);

		// 设置Web视图
		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("utf-8");
		wSet.setUseWideViewPort(true);
		wSet.setBuiltInZoomControls(true);

		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showToast(final String message) {
				// Bridge calls arrive on a background thread; the toast belongs to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						toast.setText(message);
						toast.show();
					}
				});
			}

			@JavascriptInterface
			public String getDatas() throws JSONException {
				// Only spaceName and qty go to the page, for example [{"spaceName":"A1","qty":2}];
				// the ids stay on the Java side.
				JSONArray jsonArr = new JSONArray();
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> map = data.get(i);
					JSONObject jobj = new JSONObject();
					jobj.put("spaceName", map.get("spaceName"));
					jobj.put("qty", map.get("qty"));
					jsonArr.put(jobj);
				}
				return jsonArr.toString();
			}

			@JavascriptInterface
			public String getInvs() {
				return jdatas.toString();
			}

			// Numbers cross the bridge as strings; the page must convert them.
			@JavascriptInterface
			public String getQty() {
				return qty + "";
			}

			@JavascriptInterface
			public String getDataQty() {
				return dataQty + "";
			}

			@JavascriptInterface
			public void close() {
				finish();
			}

			@JavascriptInterface
			public void setData(String spaceName, int qty) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("storageId", storageId);
				map.put("colorCode", colorCode);
				map.put("spaceName", spaceName);
				map.put("qty", qty);
				map.put("goodsId", goodsId);
				data.add(map);
				dataQty += qty;
			}

			@JavascriptInterface
			public void removeData(String spaceName) {
				// Only the first row whose spaceName matches is removed, and its qty is subtracted
				// from dataQty; an unknown name changes nothing.
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> map = data.get(i);
					if (map.get("spaceName").toString().equals(spaceName)) {
						int iQty = Integer.parseInt(map.get("qty").toString());
						dataQty -= iQty;
						data.remove(i);
						break;
					}
				}
			}

			@JavascriptInterface
			public void setSpace() {
				setStorageSpace();
			}
		}, "androidInterface");

		webView.loadUrl("file:///android_asset/storagesapceout.htm");
	}

	/**
	 * The edited rows go back through MyApp rather than through the result intent, which carries
	 * only goodsId and colorCode.
	 */
	public void setStorageSpace() {
		MyApp.getInstance().setList(data);
		// 创建一个Intent对象
		Intent intent = new Intent(this, SalesOutActivity.class);
		intent.putExtra("goodsId", goodsId);
		intent.putExtra("colorCode", colorCode);
		// 请求码requestCode 结果码 resultCode
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
