/*
 * Shows a paged list of stock transfer records fetched from the server, with a header row, a
 * load-more footer and buttons to create or open a record. onCreate builds the list and wires the
 * buttons, then refreshData resets pageIndex to 1 and calls loadData. loadData sends the page
 * request, and its callback passes the rows to getDataList and shows or hides the footer by
 * comparing the adapter's count with the server's total. The selection is kept in the adapter as a
 * data index, one less than the ListView position because of the header row. New or edited records
 * come back from TransfersEditActivity through MyApp's shared map, which onActivityResult reads
 * and then clears.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.TransfersAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransfersListActivity extends BaseActivity {
	/**
	 * Format string for the grid endpoint, where %d is filled with pageIndex; for example, page 3
	 * gives "/Inventory/TransfersGridData?page=3".
	 */
	String baseUrl = "/Inventory/TransfersGridData?page=%d";
	/**
	 * 1-based number of the last page requested; the load-more button raises it and refreshData
	 * sets it back to 1.
	 */
	private int pageIndex = 1;
	private Button loadMoreButton;
	private View loadMoreView;
	private ListView listView;
	private TransfersAdapter adapter;
	private Button btnAdd;
	private Button btnView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transferlist);
        actionBar.setTitle("库存调拨");
        initListView();
        
        /* 新增按钮事件 */
    	btnAdd = (Button)findViewById(R.id.btnAdd);
    	// Both buttons use request code 1300, so onActivityResult handles a newly created record
    	// and an opened one the same way.
    	btnAdd.setOnClickListener(new View.OnClickListener() {
 			@SuppressLint("ShowToast")
 			@Override
 			public void onClick(View v) {
 				Intent intent = new Intent(TransfersListActivity.this, TransfersEditActivity.class);		
 				startActivityForResult(intent, 1300);// 新建单据
 			}
     	});
    	
    	/* 查看按钮事件 */
    	btnView = (Button)findViewById(R.id.btnView);
    	btnView.setOnClickListener(new View.OnClickListener() {
 			@SuppressLint("ShowToast")
 			@Override
 			public void onClick(View v) {
 				// selectItem is the data index set by the item click listener and stays -1 until a
 				// row is picked; checking it keeps getItem from being called with -1.
 				if(adapter.selectItem > -1) { 					
 					HashMap<String, Object> map = adapter.getItem(adapter.selectItem);
 					// 单据编号
 					String transfersId = map.get("TransfersId").toString();
 					
 					Intent intent = new Intent(TransfersListActivity.this, TransfersEditActivity.class);
 					intent.putExtra("transfersId", transfersId);
 					startActivityForResult(intent, 1300);// 查看单据
 				} else {
 					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
 				}
 			}
     	});
    	
    	refreshData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1300) {// 新建或查看单据
			if(resultCode == RESULT_OK) {
				// On RESULT_OK the saved record is read from MyApp's shared map, and only the six
				// listed fields are copied into a new row; the shared map is then set to null so a
				// later result cannot pick up the same record again.
				HashMap<String, Object> map = MyApp.getInstance().getMap();
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("TransfersId", map.get("TransfersId"));
				item.put("StorageId", map.get("StorageId"));
				item.put("StorageName", map.get("StorageName"));
				item.put("CreateOn", map.get("CreateOn"));
				item.put("UserName", map.get("UserName"));
				item.put("Remark", map.get("Remark"));
				MyApp.getInstance().setMap(null);// clear
				// The returned record goes to the top of the list without reloading any pages, and
				// is selected (list position 1, after the header), so no earlier selection points
				// at the row it pushed down.
				adapter.insertItem(0, item);
				listView.setItemChecked(1, true);
				adapter.setSelectItem(0);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/* 初始化列表 */
	void initListView() {
		// 加载更多按钮
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		// The footer button stays hidden until the first page arrives, and loadData's callback
		// then sets its visibility from the record total.
		loadMoreButton.setVisibility(View.GONE);// 隐藏
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Requests the next page and appends it, so page 2 is added below page 1 and the
            	// rows already shown stay.
            	pageIndex = pageIndex + 1;
            	loadData();
            }
        });

        listView = (ListView) findViewById(R.id.list_transfer);
        // Footer and header views are added before setAdapter is called further down.
        listView.addFooterView(loadMoreView);
        // listview > headerView
        LinearLayout headerView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.listitem_transfers, null);
        // The header reuses the data row layout, so its captions line up with the columns of every
        // row.
        TextView date = (TextView) headerView.findViewById(R.id.dateItem);
        TextView storage = (TextView) headerView.findViewById(R.id.storageItem);
        TextView oper = (TextView) headerView.findViewById(R.id.operItem);        
        TextView remark = (TextView) headerView.findViewById(R.id.remarkItem);
        date.setText("操作日期");
        storage.setText("库房");
        oper.setText("操作人");
        remark.setText("备注");
        
        headerView.setBackgroundColor(Color.rgb(168, 227, 253));
        
        listView.addHeaderView(headerView);
        
        List<HashMap<String, Object>> list = 
        		new ArrayList<HashMap<String, Object>>();
        // The adapter starts with an empty list, and refreshData fills it.
        adapter = new TransfersAdapter(this, list);
        listView.setAdapter(adapter);
        
        // 列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {				
				Log.w("activity", position + "");
				listView.setItemChecked(position, true);
				// ListView counts the header as position 0, so a click at position 1 selects data
				// index 0; a click on the header itself sets -1, which the view button treats as
				// no selection.
				adapter.setSelectItem(position - 1);
			}
        });       
	}
	
	/* 刷新数据 */
	void refreshData() {
		// The clear is skipped when the adapter is already empty; in both cases the page counter
		// restarts at 1, so the next load fills the list from the first page.
		if(adapter.getCount() > 0) {
			adapter.clear(); 
		}
		pageIndex = 1;
		loadData();
	}

	/* 数据加载 */
	void loadData() {
		// The footer button shows a loading label while the request runs, and the callback
		// restores its text.
		loadMoreButton.setText("正在加载...");
		String requestUrl = String.format(baseUrl, pageIndex);
		HttpCallBack httpback = new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				// Only status 200 reads the rows; any other status shows the server's msg and adds
				// nothing.
				if(result.status == 200) {
					getDataList(result);
				} else {
					Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
				}
				loadMoreButton.setText("加载更多");
				// 数据已全部加载
				if(adapter.getCount() >= result.records) {
					loadMoreButton.setVisibility(View.GONE);// 隐藏
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		};
		// HttpGetAsyncTask performs the GET for requestUrl and hands its JsonModel result to
		// httpback.execute.
		new HttpGetAsyncTask(this, requestUrl, httpback).execute();
	}
	
	void getDataList(JsonModel result) {
		try {
			// Each field is read with get, so a missing key throws and the catch stops the loop at
			// that row; rows already added are kept, and notifyDataSetChanged still runs.
			JSONArray array = result.list;
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("TransfersId", jobj.get("TransfersId"));
				item.put("StorageId", jobj.get("StorageId"));
				item.put("StorageName", jobj.get("StorageName"));
				item.put("CreateOn", jobj.get("CreateOn"));
				item.put("UserName", jobj.get("UserName"));
				item.put("Remark", jobj.get("Remark"));
				
				adapter.addItem(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
}
