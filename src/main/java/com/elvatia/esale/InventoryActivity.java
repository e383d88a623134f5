/*
 * Shows stock rows for a goods name search and lets the user open one storage row in detail.
 * onCreate fills the box from the "name" extra and runs a first search, and the button repeats it
 * with the box text. doSearch hides the keyboard and GETs the results. A 200 status hands them to
 * getDataList, which rebuilds the rows and replaces the adapter's items; any other status shows
 * the server message. Tapping a row opens StorageSpaceActivity with that row's StorageId and
 * GoodsId.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elvatia.esale.adapter.InventoryAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class InventoryActivity extends BaseActivity {
	private String baseUrl;
	private InventoryAdapter adapter;
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory);
		actionBar.setTitle("库存查询");
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		// The search text goes after "name=", encoded.
		baseUrl = "Inventory/Inventorys?name=";

		editText = (EditText) findViewById(R.id.editText1);
		// The adapter must exist before doSearch, because the asynchronous callback writes into
		// it.
		initList();

		editText.setText(name);
		String requestUrl = baseUrl + Uri.encode(name);
		doSearch(requestUrl);

		Button btnSerach = (Button) findViewById(R.id.btnSerach);
		btnSerach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editText.getText().toString();
				String requestUrl = baseUrl + Uri.encode(name);
				doSearch(requestUrl);
			}
		});
	}

	private void initList() {
		ListView listView = (ListView) findViewById(R.id.list_goods);
		// Starts empty; getDataList swaps in real rows through setItems.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		adapter = new InventoryAdapter(this, list, new AdapterClickCallBack() {
			@Override
			public void OnClick(HashMap<String, Object> map) {
				// Both keys are always set by getDataList as strings, so toString only passes them
				// through.
				String storageId = map.get("StorageId").toString();
				String goodsId = map.get("GoodsId").toString();
				spaceClickHandler(storageId, goodsId);
			}
		});
		listView.setAdapter(adapter);
	}

	private void spaceClickHandler(String storageId, String goodsId) {
		Intent intent = new Intent(this, StorageSpaceActivity.class);
		intent.putExtra("storageId", storageId);
		intent.putExtra("goodsId", goodsId);
		startActivity(intent);
	}

	private void doSearch(String requestUrl) {
		// With no focused view or window token there is no keyboard to hide, so this step is
		// skipped.
		if (this.getCurrentFocus() != null
				&& this.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		HttpGetAsyncTask get = new HttpGetAsyncTask(this, requestUrl,
				new HttpCallBack() {
					@SuppressLint("ShowToast")
					public void execute(JsonModel result) {
						// On any non-200 status the list keeps its previous rows and only a toast
						// appears.
						if (result.status == 200) {
							getDataList(result);
						} else {
							Toast.makeText(getApplicationContext(), result.msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		get.execute();
	}

	private void getDataList(JsonModel result) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		// A bad row stops the loop, but rows parsed before it are still shown. For example, if the
		// third object lacks "Spec", two rows appear.
		try {
			JSONArray array = result.list;
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("StorageId", jobj.getString("StorageId"));
				map.put("StorageName", jobj.getString("StorageName"));
				map.put("GoodsName", jobj.getString("GoodsName"));
				map.put("GoodsId", jobj.getString("GoodsId"));
				map.put("Goods", jobj.getString("Goods"));
				map.put("Spec", jobj.getString("Spec"));
				map.put("ColorCode", jobj.getString("ColorCode"));
				map.put("Unit", jobj.getString("Unit"));
				map.put("Quantity", jobj.getString("Quantity"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result array clears the list, because setItems receives an empty list.
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}

}
