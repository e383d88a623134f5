/*
 * Loads the stock warning list when the screen opens and shows it in a ListView under a header row
 * with fixed-width columns. onCreate calls doSearch with the endpoint, and doSearch sends the GET.
 * Its callback passes a 200 result to getDataList, which turns the JSON rows into maps and sets a
 * new WarningAdapter each time it runs.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.WarningAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.DensityUtil;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningActivity extends BaseActivity {
	private String baseUrl;
	private EditText editText;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);
		actionBar.setTitle("库存报警");
		baseUrl = "Inventory/WarningData";
		// 加载列表
		doSearch(baseUrl);
	}	
	
	/* 库存 */
	public void doSearch(String requestUrl) {
		HttpCallBack httpback = new HttpCallBack() {			
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				// A non-200 result only shows the server's message, and the list keeps whatever it
				// showed before.
				if(result.status == 200) { 
					getDataList(result);
				} else {
					Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();  
				}		 
			}
		};		
		new HttpGetAsyncTask(this, requestUrl, httpback).execute();
	}
	
	public void getDataList(JsonModel result) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Fields are read with getString, so a missing key ends the loop at that row, and the rows
		// parsed before it are still shown.
		try {
			JSONArray array = result.list;
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("StorageName", jobj.getString("StorageName"));
				map.put("GoodsNumber", jobj.getString("GoodsNumber"));
				map.put("GoodsName", jobj.getString("GoodsName"));
				map.put("Spec", jobj.getString("Spec"));
				map.put("Unit", jobj.getString("Unit"));
				map.put("Quantity", jobj.getString("Quantity"));
				
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ListView listView = (ListView) findViewById(R.id.list_goods);
		// The header is added only when none exists, so running getDataList again does not stack a
		// second header row.
		if (listView.getHeaderViewsCount() == 0) {
			LinearLayout headerView = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.listitem_goods, null);
			TextView storage = (TextView) headerView.findViewById(R.id.storageItem);
			TextView name = (TextView) headerView.findViewById(R.id.nameItem);
			TextView unit = (TextView) headerView.findViewById(R.id.unitItem);
			TextView qty = (TextView) headerView.findViewById(R.id.qtyItem);
			storage.setText("库房");
			name.setText("商品");
			unit.setText("单位");
			qty.setText("库存");

			WindowManager wm = this.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(this, width);
			// The goods column gets the screen width in dp minus the fixed 80, 40 and 60 dp
			// columns; for example, a 360 dp wide screen leaves 180 dp.
			int goodsW = w - 80 - 40 - 60;
			storage.setWidth(DensityUtil.dip2px(this, 80));
			name.setWidth(DensityUtil.dip2px(this, goodsW));
			unit.setWidth(DensityUtil.dip2px(this, 40));
			qty.setWidth(DensityUtil.dip2px(this, 60));

			headerView.setBackgroundColor(Color.rgb(168, 227, 253));

			listView.addHeaderView(headerView);
		}
		// A fresh adapter replaces any earlier one, so each result replaces the whole list instead
		// of adding to it.
		WarningAdapter adapter = new WarningAdapter(this, list);
		listView.setAdapter(adapter);
	}
}
