/*
 * Edits a stock transfer: a storage chosen from a spinner plus a list of goods moved between
 * storage spaces, saved to the server. With no transfersId extra the screen starts empty and
 * editable. The add button and row taps open StorageSpaceTransActivity for a result, and
 * onActivityResult then replaces or appends a row keyed by goodsId. With a transfersId, bindData
 * loads the saved transfer, and the spinner, add and save controls are disabled or hidden. The
 * storage list and the saved transfer come from two separate requests that may finish in either
 * order. Saving posts the rows, stores a summary of the returned transfer in MyApp and finishes
 * with RESULT_OK.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.adapter.TransfersEditGoodsAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.DensityUtil;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransfersEditActivity extends Activity {

	private Toast toast;

	private ListView listView;

	private SpinnerAdapter storageAdapter;// 仓库下拉列表适配器
	private Spinner spiStorage;// 仓库下拉列表
	private Button btnAdd;// 新增按钮
	private Button btnSave;// 保存按钮
	private TransfersEditGoodsAdapter adapter;// 商品列表适配器

	/**
	 * Set by the spinner listener or by bindData, and sent with every space request and every
	 * save; it is 0 until one of them runs.
	 */
	private int storageId = 0;// 仓库Id
	/**
	 * Zero for a new transfer; a positive id puts the screen into view mode.
	 */
	private int transfersId = 0;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfersedit);
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = WindowManager.LayoutParams.FILL_PARENT;
		wlp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(wlp);

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		Intent intent = getIntent();
		if (intent.hasExtra("transfersId")) {
			// transfersId arrives as a string extra; parseInt throws if it is not numeric.
			transfersId = Integer.parseInt(intent.getStringExtra("transfersId"));
		}

		// 初始化仓库下拉列表数据
		initStorage();
		// 初始化列表
		initGoods(transfersId == 0);

		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				spaceClickHandler(null);
			}
		});

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					clickHandler();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// This must come after initStorage and initGoods, because bindData's callback uses
		// storageAdapter, spiStorage and adapter, which those methods create.
		if (transfersId > 0) {
			bindData();
			spiStorage.setEnabled(false);
			btnAdd.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
		}
	}

	// 仓库下拉列表
	private void initStorage() {
		spiStorage = (Spinner) findViewById(R.id.spiStorage);

		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		storageAdapter = new SpinnerAdapter(this, items);
		spiStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// 选项改变时激发的事件
			@SuppressLint("ShowToast")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
				// Spinner items hold Id as a string (see the request below), so it is parsed back
				// to an int.
				storageId = Integer.parseInt(adapter.getItem(position).get("Id").toString());
			}

			// 没有选项时激发的事件
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		String url = "Inventory/StoragesData";
		new HttpGetAsyncTask(this, url, new HttpCallBack() {
			public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						// Each server row becomes a map with Id and Name, and the adapter is
						// attached only after all rows have been added.
						for (int i = 0; i < result.list.length(); i++) {
							JSONObject jobj = result.list.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("Id", jobj.getString("StorageId"));
							map.put("Name", jobj.getString("Name"));
							storageAdapter.addItem(map);
						}
						spiStorage.setAdapter(storageAdapter);
						// Restores the saved transfer's storage when bindData has already set
						// storageId; otherwise bindData selects it.
						if (storageId > 0) {
							spiStorage.setSelection(storageAdapter.getPositionById(storageId + ""));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}

	private void initGoods(boolean editable) {
		listView = (ListView) findViewById(R.id.list_goods);
		// 标题
		LinearLayout headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_transfersedit_goods, null);
		TextView oper = (TextView) headerView.findViewById(R.id.operItem);
		TextView name = (TextView) headerView.findViewById(R.id.nameItem);
		TextView from = (TextView) headerView.findViewById(R.id.fromItem);
		TextView to = (TextView) headerView.findViewById(R.id.toItem);
		TextView qty = (TextView) headerView.findViewById(R.id.qtyItem);

		oper.setText("货位");
		name.setText("商品");
		from.setText("从");
		to.setText("到");
		qty.setText("数量");

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int w = DensityUtil.px2dip(this, width);

		// Width left for the goods column: the screen width in dp minus 70 + 30 + 30 + 40 + 30 =
		// 200 dp, so a 360 dp screen gives 160 dp.
		int goodsW = w - 70 - 30 - 30 - 40 - 30;

		oper.setWidth(DensityUtil.dip2px(this, 70));
		name.setWidth(DensityUtil.dip2px(this, goodsW));
		from.setWidth(DensityUtil.dip2px(this, 30));
		to.setWidth(DensityUtil.dip2px(this, 30));
		qty.setWidth(DensityUtil.dip2px(this, 40));
		headerView.setBackgroundColor(Color.rgb(0xa8, 0xe3, 0xfd));

		// The header is inflated from the row layout itself, with the same widths, so its columns
		// line up with the item rows.
		listView.addHeaderView(headerView);

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A row tap passes that row's map to spaceClickHandler; the add button takes the same path
		// with null.
		adapter = new TransfersEditGoodsAdapter(this, list, new AdapterClickCallBack() {
			@Override
			public void OnClick(HashMap<String, Object> map) {
				spaceClickHandler(map);
			}
		});
		adapter.setEditable(editable);
		listView.setAdapter(adapter);
	}

	private void bindData() {
		String requestUrl = "Inventory/GetTransfers/" + transfersId;
		new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
			@SuppressLint("ShowToast")
			public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						// If the storage list has already arrived, the storage is selected here;
						// otherwise initStorage's callback selects it from this storageId.
						transfersId = result.data.getInt("TransfersId");
						storageId = result.data.getInt("StorageId");
						if (storageAdapter.getCount() > 0)
							spiStorage.setSelection(storageAdapter.getPositionById(storageId + ""));

						// Server field names are mapped to the lower-case keys that the adapter,
						// spaceClickHandler and onActivityResult use.
						JSONArray jgoods = result.data.getJSONArray("Goods");
						for (int j = 0; j < jgoods.length(); j++) {
							JSONObject jobj = jgoods.getJSONObject(j);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("goodsId", jobj.get("GoodsId"));
							map.put("goods", jobj.get("Goods"));
							map.put("fromSpace", jobj.get("FromSpace"));
							map.put("toSpace", jobj.get("ToSpace"));
							map.put("qty", jobj.get("Quantity"));
							adapter.addItem(map);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		}).execute();
	}

	private void spaceClickHandler(HashMap<String, Object> map) {
		Intent intent = new Intent(this, StorageSpaceTransActivity.class);
		intent.putExtra("storageId", storageId + "");
		// Row details are sent only for a saved transfer, which makes StorageSpaceTransActivity
		// open its view page. A new transfer opens the editable page even from a row tap.
		if (transfersId > 0 && map != null) {
			intent.putExtra("goodsId", Integer.parseInt(map.get("goodsId").toString()));
			intent.putExtra("fromSpace", map.get("fromSpace").toString());
			intent.putExtra("toSpace", map.get("toSpace").toString());
			intent.putExtra("qty", Integer.parseInt(map.get("qty").toString()));
		}
		// 1320 is the request code that onActivityResult checks for.
		startActivityForResult(intent, 1320);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1320 && resultCode == RESULT_OK) {
			int goodsId = data.getIntExtra("goodsId", 0);
			String goods = data.getStringExtra("goods");
			String fromSpace = data.getStringExtra("fromSpace");
			String toSpace = data.getStringExtra("toSpace");
			int qty = data.getIntExtra("qty", 0);
			// A position above -1 means the goods is already listed, so that row is overwritten in
			// place. For example, a returned goodsId 7 replaces the row already holding 7;
			// otherwise a new row is appended.
			int position = adapter.getPositionById(goodsId + "");
			if (position > -1) {
				HashMap<String, Object> item = adapter.getItem(position);
				item.put("goodsId", goodsId);
				item.put("goods", goods);
				item.put("fromSpace", fromSpace);
				item.put("toSpace", toSpace);
				item.put("qty", qty);
				adapter.setItem(position, item);
			} else {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("goodsId", goodsId);
				item.put("goods", goods);
				item.put("fromSpace", fromSpace);
				item.put("toSpace", toSpace);
				item.put("qty", qty);
				adapter.addItem(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("ShowToast")
	private void clickHandler() throws JSONException {
		// An empty list is rejected here, so no transfer without goods is posted.
		if (adapter.getCount() == 0) {
			toast.setText("请设置划拨商品");
			toast.show();
		} else {
			postData();
		}
	}

	private void postData() throws JSONException {
		// Each row is converted back to the server's field names, the reverse of the mapping in
		// bindData.
		JSONArray jgoods = new JSONArray();
		for (int i = 0; i < adapter.getCount(); i++) {
			HashMap<String, Object> map = adapter.getItem(i);
			JSONObject jData = new JSONObject();
			jData.put("GoodsId", map.get("goodsId"));
			jData.put("FromSpace", map.get("fromSpace"));
			jData.put("ToSpace", map.get("toSpace"));
			jData.put("Quantity", map.get("qty"));
			jgoods.put(jData);
		}

		JSONObject param = new JSONObject();
		// storageId is the spinner's current selection, or 0 if none was ever selected.
		param.put("StorageId", storageId);
		param.put("Goods", jgoods);

		HttpPostAsyncTask task = new HttpPostAsyncTask(this, "Inventory/TransfersEdit", param, new HttpCallBack() {
			@Override
			public void execute(JsonModel result) throws JSONException {
				if (result.status == 200) {
					// The saved transfer's summary is left in MyApp's shared map before finishing;
					// the result intent itself carries no extras.
					JSONObject jobj = result.data;
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("TransfersId", jobj.get("TransfersId"));
					item.put("StorageId", jobj.get("StorageId"));
					item.put("StorageName", jobj.get("StorageName"));
					item.put("CreateOn", jobj.get("CreateOn"));
					item.put("UserName", jobj.get("UserName"));
					item.put("Remark", jobj.get("Remark"));
					MyApp.getInstance().setMap(item);

					toast.setText("保存成功");
					toast.show();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		task.setMsg("正在保存...");
		task.execute();
	}
}
