/*
 * Shows a paged list of sales orders filtered by a start and end date, and lets the user add, edit
 * or delete the selected order. onCreate wires the date fields, buttons and list, registers a
 * receiver for changes made in the edit screen, then calls refreshData, which resets to page 1 and
 * calls loadData. loadData sends a GET with the page and dates, and its callback passes the JSON
 * rows to getDataList, which appends them to the adapter. The adapter's selectItem is set from
 * list clicks and read by edit, delete and the receiver's edit branch; -1 means nothing is
 * selected.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单列表
 * 
 *
 */
public class SalesActivity extends BaseActivity {

	private Button loadMoreButton;
	private View loadMoreView;
	private ListView listView;
	private SalesAdapter adapter;
	private TextView startDate, endDate;
	/**
	 * Read only in onCreate, to get today's date for both date fields.
	 */
	private Calendar c = Calendar.getInstance(); 
	/**
	 * One-based page number sent to the server. refreshData resets it to 1 and the load-more
	 * button adds 1 before each extra request.
	 */
	private int pageIndex = 1;
	/**
	 * loadData fills %d with pageIndex through String.format, then appends the start and end
	 * dates.
	 */
	String baseUrl = "/Outstorage/SalesOrderGridData?name=&page=%d";
	/**
	 * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private BroadcastReceiver refreshDataReceiver = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saleslist);

		actionBar.setTitle("销售单记录");
		
		// Calendar.MONTH is zero-based, hence the +1. The text has no zero padding, so month index
		// 2 becomes "3". setDatePicker later splits this text on "-", so it must keep three
		// integer parts.
		String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		startDate = (TextView)findViewById(R.id.startDate);
		endDate = (TextView)findViewById(R.id.endDate);
		startDate.setText(now);
		endDate.setText(now);
		startDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView startDate = (TextView)v;
				setDatePicker(startDate);
			}
		});
		
		endDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView endDate = (TextView)v;
				setDatePicker(endDate);
			}
		});
		
		Button btnSearch = (Button)findViewById(R.id.btnSerach);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
	    });
		
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SalesActivity.this,
						SalesEditActivity.class);
				intent.putExtra("loginGuid", loginGuid);
				startActivity(intent);
			}
		});
		
		Button btnEdit = (Button)findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// selectItem is an index into the adapter's data, not a list position, because the
				// header row takes position 0.
				if(adapter.selectItem > -1){
					String salesOrderId = adapter.getItem(adapter.selectItem).getSalesOrderId()+"";
					
					Intent intent = new Intent(SalesActivity.this,
							SalesEditActivity.class);
					intent.putExtra("loginGuid", loginGuid);
					intent.putExtra("salesOrderId", salesOrderId);
					startActivity(intent);
				}
				else{
					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button btnDel = (Button)findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				if(adapter.selectItem > -1){
					new AlertDialog.Builder(SalesActivity.this)
						.setTitle("确认")
						.setMessage("确认删除吗？")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// The selection is read when "是" is tapped, not when the
										// dialog opened.
										String salesOrderId = adapter.getItem(adapter.selectItem).getSalesOrderId()+"";
										delSalesOrder(salesOrderId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} 
							})
						.setNegativeButton("否", null)
						.show();
				}
				else{
					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Must run before the receiver and refreshData, since both use adapter and listView.
		initListView();
		
		refreshDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	if(intent.getAction().equals("action.refreshSales")){
            		if(intent.hasExtra("SalesModel")){
            			SalesModel model = (SalesModel)intent.getSerializableExtra("SalesModel");
                		// Only the presence of the IsAdd extra is checked, not its value.
                		if(intent.hasExtra("IsAdd")){
                			//添加
                			adapter.insertItem(0, model);
                			// The new model sits at data index 0, which is list position 1 because
                			// the header holds position 0. That is why the checked position and
                			// the adapter selection differ by one.
                			listView.setItemChecked(1, true);
            				adapter.setSelectItem(0);
                		}
                		else{
                			//编辑
                			if(adapter.selectItem > -1){
                				// Replaces whichever row is selected now, so it relies on the
                				// selection still pointing at the order that was opened for
                				// editing.
                				adapter.setItem(adapter.selectItem, model);
                			}
                		}
            		}
            		adapter.notifyDataSetChanged();
            		// Checks the current position again after the data change so the highlight
            		// stays on the same row.
            		listView.setItemChecked(listView.getCheckedItemPosition(), true);
            	}
            }
        };
		
		//注册广播监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.refreshSales");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(refreshDataReceiver, intentFilter);
		
		// The first load uses today as both the start and the end date.
		refreshData();
	}
	
	void setDatePicker(final TextView view){
		String currStr = view.getText().toString();
		// Parses the "year-month-day" text the fields hold. The month has 1 subtracted because
		// DatePickerDialog takes zero-based months. Text without three numeric parts throws here.
		int year = Integer.parseInt(currStr.split("-")[0]);
		int month = Integer.parseInt(currStr.split("-")[1])-1;
		int day = Integer.parseInt(currStr.split("-")[2]);
		Dialog dateDialog = new DatePickerDialog(SalesActivity.this,
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) { 
				StringBuilder str = new StringBuilder("");
				// The picker reports a zero-based month, so the +1 restores the format written in
				// onCreate. Only the text changes; nothing reloads until Search is pressed.
				str.append(year + "-" + (month + 1) + "-" + dayOfMonth);
            	view.setText(str);
			}
		}, year, month, day);
		
		dateDialog.setTitle("请选择日期");
		dateDialog.show();
	}

	void initListView() {
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		// Stays hidden until loadData's callback finds that more records remain.
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pageIndex += 1;
				loadData();
			}
		});
		listView = (ListView) this.findViewById(R.id.list_sales);
		// The footer and header are added before setAdapter, which older ListView versions
		// require.
		listView.addFooterView(loadMoreView);
		
		// The header reuses the row layout with column titles so its columns line up with the data
		// rows.
		LinearLayout headerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listitem_sales, null);
		TextView number = (TextView)headerView.findViewById(R.id.numberItem);
		TextView date = (TextView)headerView.findViewById(R.id.dateItem);
		TextView delivery = (TextView)headerView.findViewById(R.id.deliveryDateItem);
		TextView user = (TextView)headerView.findViewById(R.id.userItem);
		TextView state = (TextView)headerView.findViewById(R.id.stateItem);
		number.setText("编号");
		date.setText("开票日期");
		delivery.setText("到货日期");
		user.setText("制单人");
		state.setText("状态");
		headerView.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(headerView);

		List<SalesModel> list = new ArrayList<SalesModel>();
		adapter = new SalesAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.w("activity", position + "");
				listView.setItemChecked(position, true);
				// Subtracting 1 turns the list position into a data index. Tapping the header
				// gives -1, which clears the selection.
				adapter.setSelectItem(position-1);
		}});
	}
	
	void refreshData(){
		if(adapter.getCount()>0){
			adapter.clear();
		}
		pageIndex = 1;
		loadData();
	}

	void loadData() {
		loadMoreButton.setText("正在加载...");
		
		String start = startDate.getText().toString();
		String end = endDate.getText().toString();
		String requestUrl = String.format(baseUrl, pageIndex);
		// For page 2 this gives "/Outstorage/SalesOrderGridData?name=&page=2&start=…&end=…". The
		// dates are appended as typed, without URL encoding.
		requestUrl += "&start=" + start + "&end=" + end;
		new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					getDataList(result);
				} else {
					Toast.makeText(getApplicationContext(), result.msg,
							Toast.LENGTH_SHORT).show();
				}

				loadMoreButton.setText("加载更多");
				// result.records is used as the server's total count. With 45 records and 40
				// loaded the button stays visible; at 45 it is hidden. This also runs after a
				// failed response.
				if(adapter.getCount()>=result.records){
					loadMoreButton.setVisibility(View.GONE);
				}else{
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
	}
	
	void getDataList(JsonModel result){
		try{
			JSONArray array = result.list;
			// An exception on any element stops the loop. Rows added before it stay, and
			// notifyDataSetChanged still runs.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				SalesModel model = new SalesModel();
				model.setSalesOrderId(jobj.getInt("SalesOrderId"));
				model.setNumber(jobj.getString("Number"));
				model.setDate(jobj.getString("Date"));
				model.setDeliveryDate(jobj.getString("DeliveryDate"));
				model.setUserName(jobj.getString("UserName"));
				model.setStorageState(jobj.getString("StorageState"));
				adapter.addItem(model);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@SuppressLint("ShowToast")
	void delSalesOrder(String salesOrderId) throws JSONException{
		JSONObject param = new JSONObject();
		// The order id goes in the path; the body is an empty JSON object.
		new HttpPostAsyncTask(this, "Outstorage/SalesOrderDelete/" + salesOrderId, param, new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					//从列表中移除
					adapter.removeSelectedItem();
					adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "删除失败:" + result.msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播监听
        unregisterReceiver(refreshDataReceiver);
    }
}
