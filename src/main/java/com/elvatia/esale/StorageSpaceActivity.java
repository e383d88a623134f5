/*
 * Fetches the storage-space rows for the storage and goods ids passed in the launching intent and
 * shows them in a local HTML page inside a WebView. The WebView is set up only after a 200
 * response, so jdatas is filled before the page can ask for it; on any other status a toast
 * appears and no page is loaded. The page calls back through the "androidInterface" bridge to show
 * a centered toast, read the rows as JSON text, or close the screen.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class StorageSpaceActivity extends Activity {

	WebView webView;
	String storageId;
	String goodsId;
	List<HashMap<String, Object>> data;
	JSONArray jdatas;
	private Toast toast;

	@SuppressLint({ "SetJavaScriptEnabled", "ShowToast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storagespace);

		// 设置窗体全屏
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		// A single toast is reused for every bridge call, so a new message replaces the text on
		// screen instead of queueing.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		data = new ArrayList<HashMap<String, Object>>();

		Intent intent = getIntent();
		storageId = intent.getStringExtra("storageId");
		goodsId = intent.getStringExtra("goodsId");

		// Both ids are concatenated unencoded; a missing extra becomes the text "null".
		String requestUrl = "Inventory/StorageSpaces?storageId=" + storageId
				+ "&goodsId=" + goodsId;

		HttpCallBack back = new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					jdatas = result.list;
					setWebView();
				} else {
					Toast.makeText(getApplicationContext(), result.msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		HttpGetAsyncTask task = new HttpGetAsyncTask(this, requestUrl, back);
		task.execute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	void setWebView() {
		webView = (WebView) findViewById(R.id.webView1);

		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("utf-8");
		wSet.setUseWideViewPort(true);
		wSet.setBuiltInZoomControls(true);

		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showToast(final String text) {
				// Bridge calls arrive on a background thread; the toast belongs to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						toast.setText(text);
						toast.show();
					}
				});
			}

			@JavascriptInterface
			public String getDatas() throws JSONException {
				// Returns the array exactly as the server sent it, turned back into JSON text for
				// the page.
				return jdatas.toString();
			}

			@JavascriptInterface
			public void close() {
				StorageSpaceActivity.this.finish();
			}
		}, "androidInterface");

		// Loaded last, after the bridge is added, so the page's scripts can reach
		// androidInterface.
		webView.loadUrl("file:///android_asset/storagesapce.htm");
	}
}
