/*
 * Edits the storage spaces and quantities assigned to one goods item; a local HTML page provides
 * the screen while the rows stay in Java. onCreate copies the rows from MyApp's shared list into
 * data and sums their qty into dataQty, and the page reads and changes them through the
 * androidInterface bridge. setData appends a row and removeData drops the first row with a
 * matching spaceName; both adjust dataQty so it stays the sum of the rows. setSpace stores data in
 * MyApp again and returns RESULT_OK with goodsId and colorCode.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageSpaceInActivity extends Activity {

	WebView webView;
	String goodsId;
	String storageId;
	String colorCode;
	Handler mHandler;
	List<HashMap<String, Object>> data;
	/**
	 * Running total of qty over the rows in data; starts at the field default 0 and changes only
	 * when a row is added or removed.
	 */
	int dataQty;
	int qty;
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

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		data = new ArrayList<HashMap<String, Object>>();

		List<HashMap<String, Object>> list = MyApp.getInstance().getList();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> map = list.get(i);
			// Copies only these five keys into a new map per row, so later edits never touch the
			// maps in the old shared list.
			HashMap<String, Object> newMap = new HashMap<String, Object>();
			newMap.put("storageId", map.get("storageId"));
			newMap.put("colorCode", map.get("colorCode"));
			newMap.put("spaceName", map.get("spaceName"));
			newMap.put("qty", map.get("qty"));
			newMap.put("goodsId", map.get("goodsId"));
			data.add(newMap);
			// qty may be an Integer (from setData) or a String, and going through toString lets
			// parseInt handle both.
			int qty = Integer.parseInt(map.get("qty").toString());
			dataQty += qty;
		}
		// The shared list now holds the rows being edited, so a screen recreated after a rotation
		// starts from them. setStorageSpace hands the edited list back to the caller.
		MyApp.getInstance().setList(data);

		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		storageId = intent.getStringExtra("storageId");
		colorCode = intent.getStringExtra("colorCode");
		// A missing or non-numeric "qty" extra throws NumberFormatException here.
		qty = Integer.parseInt(intent.getStringExtra("qty"));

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
				// Only spaceName and qty are sent to the page; storageId, colorCode and goodsId
				// stay on the Java side.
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
			public String getQty() {
				return qty + "";
			}

			@JavascriptInterface
			public String getDataQty() {
				return dataQty + "";
			}

			@JavascriptInterface
			public void close() {
				StorageSpaceInActivity.this.finish();
			}

			@JavascriptInterface
			public void setData(String spaceName, int qty) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// New rows take storageId, colorCode and goodsId from the launching intent, not
				// from the page; calling this twice with the same spaceName adds two rows.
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
				// Removes only the first matching row and subtracts its qty; if no row matches,
				// data and dataQty stay unchanged.
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> map = data.get(i);
					if (map.get("spaceName").toString().equals(spaceName)) {
						int qty = Integer.parseInt(map.get("qty").toString());
						dataQty -= qty;
						// The break right after remove means the shifted indexes are never
						// visited.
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

		webView.loadUrl("file:///android_asset/storagesapcein.htm");
	}

	public void setStorageSpace() {
		// The caller reads the edited rows from MyApp, since the result intent carries only
		// goodsId and colorCode.
		MyApp.getInstance().setList(data);
		Intent intent = new Intent(this, PurchaseInActivity.class);
		intent.putExtra("goodsId", goodsId);
		intent.putExtra("colorCode", colorCode);
		setResult(RESULT_OK, intent);
		StorageSpaceInActivity.this.finish();
	}
}
