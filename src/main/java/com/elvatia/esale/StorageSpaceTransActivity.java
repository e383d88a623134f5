/*
 * Shows one move of goods from a source storage space to a target space in a bundled HTML page,
 * and hands the chosen move back to the caller. When the intent has no goodsId, or goodsId 0,
 * onCreate first fetches the storage's space inventory and loads the editable page once that
 * request succeeds. With a non-zero goodsId it skips the request and loads a view page, fed from
 * the intent's fromSpace, toSpace and qty. The page calls the activity through the
 * androidInterface bridge. setData finishes with RESULT_OK, carrying the move's five values as
 * extras.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageSpaceTransActivity extends Activity {

	WebView webView;
	Handler mHandler;
	private Toast toast;
	JSONArray jdatas;
	private String storageId;// 仓库Id
	/**
	 * Zero means a new move; any other value, read from the intent, switches to the view page.
	 */
	private int goodsId = 0;// 商品id
	private String fromSpace;// 原货位
	private String toSpace;// 目的货位
	private int qty;// 移库数量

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

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		Intent intent = getIntent();
		storageId = intent.getStringExtra("storageId");
		// fromSpace, toSpace and qty are read only when a goodsId extra is present; otherwise they
		// stay null and 0.
		if (intent.hasExtra("goodsId")) {
			goodsId = intent.getIntExtra("goodsId", 0);
			fromSpace = intent.getStringExtra("fromSpace");
			toSpace = intent.getStringExtra("toSpace");
			qty = intent.getIntExtra("qty", 0);
		}

		if (goodsId == 0) {
			String requestUrl = "Inventory/StorageSpaceTran?storageId=" + storageId;

			new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
				@SuppressLint("ShowToast")
				public void execute(JsonModel result) {
					if (result.status == 200) {
						jdatas = result.list;
						initWebView();
					} else {
						// On failure only the message is shown, and no page is loaded.
						toast.setText(result.msg);
						toast.show();
					}
				}
			}).execute();
		} else {
			initWebView();
		}
	}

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
			public String getInvs() {
				// jdatas is set only by the request on the new-move path; on the view path it
				// stays null.
				return jdatas.toString();
			}

			@JavascriptInterface
			public String getData() throws JSONException {
				JSONObject jobj = new JSONObject();
				jobj.put("fromSpace", fromSpace);
				jobj.put("toSpace", toSpace);
				jobj.put("qty", qty);
				return jobj.toString();
			}

			@JavascriptInterface
			public void close() {
				finish();
			}

			@JavascriptInterface
			public void setData(int goodsId, String goods, String fromSpace, String toSpace, int qty) {
				setStorageSpace(goodsId, goods, fromSpace, toSpace, qty);
			}
		}, "androidInterface");
		// This uses the same test as onCreate, so the page loaded matches whether the inventory
		// was fetched.
		if (goodsId == 0) {
			webView.loadUrl("file:///android_asset/storagesapcetran.htm");
		} else {
			webView.loadUrl("file:///android_asset/storagesapcetranview.htm");
		}
	}

	/**
	 * goodsId and qty are put as ints, which matches the getIntExtra calls in
	 * TransfersEditActivity.onActivityResult.
	 */
	public void setStorageSpace(int goodsId, String goods, String fromSpace, String toSpace, int qty) {
		// 创建一个Intent对象
		Intent intent = new Intent(this, TransfersEditActivity.class);

		intent.putExtra("goodsId", goodsId);
		intent.putExtra("goods", goods);
		intent.putExtra("fromSpace", fromSpace);
		intent.putExtra("toSpace", toSpace);
		intent.putExtra("qty", qty);

		// 请求码requestCode 结果码 resultCode
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
