/*
 * Shows a paged list of sales orders for a start and end date and lets the user open the payment
 * screen for one picked row. refreshData clears the list and selection, then calls loadData.
 * loadData sends a GET with the page number and the two date texts; its callback appends rows
 * through getDataList and shows the load-more footer only while fewer rows are loaded than the
 * server's record total. adapter.selectItem holds the picked row, or -1 for none, and is shared by
 * the pay button, the row click handler and the broadcast receiver.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesPayAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesPayListActivity extends BaseActivity {
	private Button btnPay;
	private TextView startDate;
	private TextView endDate;
	/**
	 * Used only to seed today's date into both date fields.
	 */
	private Calendar c = Calendar.getInstance();	
	private Button loadMoreButton;
	private View loadMoreView;
	private ListView listView;
	private SalesPayAdapter adapter;
	/**
	 * One-based page counter: refreshData resets it to 1 and the load-more button increments it.
	 */
	private int pageIndex = 1;
	String baseUrl = "/Outstorage/SalesOrderPayGridData?page=%d";
	private BroadcastReceiver refreshDataReceiver = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salespaylist);
		actionBar.setTitle("销售收款");
		
		// Calendar.MONTH is zero-based, hence the +1; parts are not zero-padded, and setDatePicker
		// parses this exact three-part dash form back.
		String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
		startDate= (TextView) findViewById(R.id.startDate);
		endDate= (TextView) findViewById(R.id.endDate);
		startDate.setText(now);
		endDate.setText(now);
		
		startDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				setDatePicker((TextView) view);
			}
		});//确定开始时间
		
		endDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				setDatePicker((TextView) view);
			}
		});//确定结束时间
			
		Button btnSearch = (Button) findViewById(R.id.btnSerach);
		btnSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				refreshData();
			}
		});
		btnPay = (Button) findViewById(R.id.btnPay);
		// Stays hidden until a row is clicked and setOperationState picks its label.
		btnPay.setVisibility(View.GONE);
		btnPay.setOnClickListener(new View.OnClickListener() {			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				// A value of -1 means no row is picked; refreshData sets it back to -1 on every
				// search.
				if(adapter.selectItem > -1)
				{
					String salesOrderId = adapter.getItem(adapter.selectItem).getSalesOrderId() + "";
					Intent intent = new Intent(SalesPayListActivity.this, SalesPayActivity.class);
					intent.putExtra("salesOrderId", salesOrderId);
					startActivity(intent);
				}
				else {
					Toast.makeText(getApplicationContext(),"请选择一条记录", Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		initListView();
		// Copies only the paid user name from the broadcast model into the picked row, so its pay
		// button can switch from collect to view without a reload.
		refreshDataReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action.refreshSalesPayList")) {
					if(adapter.selectItem > -1)
					{
						SalesModel newModel =  (SalesModel) intent.getSerializableExtra("SalesModel");
						SalesModel model = adapter.getItem(adapter.selectItem);
						model.setPaidUserName(newModel.getPaidUserName());
						adapter.setItem(adapter.selectItem, model);						
						adapter.notifyDataSetChanged();
						// Re-checking the same position keeps the picked row checked.
						listView.setItemChecked(listView.getCheckedItemPosition(), true);   //刷新List状态	
						setOperationState();
					}			
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();        
		intentFilter.addAction("action.refreshSalesPayList");    
		// Registration here is paired with unregisterReceiver in onDestroy.
		registerReceiver(refreshDataReceiver, intentFilter);
		
		refreshData();		
	}
	
	/**
	 * Opens a date dialog seeded from the field's text and writes the chosen date back in the same
	 * form; for "Y-3-15" the dialog opens on month index 2, since DatePickerDialog counts months
	 * from 0 and onDateSet adds the 1 back.
	 */
	void setDatePicker(final TextView view)
	{
		String currStr = view.getText().toString();
		int year = Integer.parseInt(currStr.split("-")[0]);
		int month = Integer.parseInt(currStr.split("-")[1]) - 1;
		int day = Integer.parseInt(currStr.split("-")[2]);
		
		Dialog dateDialog = new DatePickerDialog(SalesPayListActivity.this, new DatePickerDialog.OnDateSetListener() {			
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				StringBuilder dateText = new StringBuilder("");
				dateText.append(year + "-" + (month + 1) + "-" + dayOfMonth);
				view.setText(dateText);
			}
		}, year, month, day);
		dateDialog.setTitle("请选择日期");
		dateDialog.show();
	}
	
	void initListView()
	{		
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		
		loadMoreButton = (Button)loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The next page is appended to the rows already shown, not swapped in.
				pageIndex ++;
				loadData();
			}
		});
		
		listView = (ListView) findViewById(R.id.list_salespay);
		// The footer is added before setAdapter, an order that older Android versions require for
		// footer views.
		listView.addFooterView(loadMoreView); 
		List<SalesModel> list = new ArrayList<SalesModel>(); 
		adapter = new SalesPayAdapter(this, list);		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("activity", position + "");
				listView.setItemChecked(position, true); //将List指定position的项选中
				adapter.setSelectItem(position);
					
			   setOperationState();

			}  });
	}
	
	/**
	 * Shows the pay button labelled "收款" when the picked row has an empty paid user name and "查看"
	 * otherwise.
	 */
	void setOperationState()
	{
		SalesModel model = adapter.getItem(adapter.selectItem);
		if(model.getPaidUserName().equals(""))
		{
			btnPay.setVisibility(View.VISIBLE);
			btnPay.setText("收款");
		}
		else {
			btnPay.setVisibility(View.VISIBLE);
			btnPay.setText("查看");
		}
	}
	
	void refreshData()
	{
		// Selection, rows and checked state are cleared before page 1 is requested, so a new
		// search never keeps a stale pick.
		adapter.selectItem = -1;
		adapter.clear();
		adapter.notifyDataSetChanged();
		listView.clearChoices();
		pageIndex = 1;
		loadData();		
	}
	
	void loadData()
	{
		loadMoreButton.setText("正在加载...");
		String start = startDate.getText().toString();
		String end = endDate.getText().toString();
		String requestUrl = String.format(baseUrl, pageIndex);
		// With pageIndex 3 this gives the base path ending "?page=3&start=" plus the start text,
		// then "&end=" plus the end text.
		requestUrl += "&start=" + start + "&end=" + end;
		new HttpGetAsyncTask(SalesPayListActivity.this, requestUrl, new HttpCallBack() {
			
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if(result.status == 200) {
					getDataList(result);
				} else {
	            	Toast.makeText(getApplicationContext(),result.msg, Toast.LENGTH_SHORT).show();
				}
				// The footer text is restored whether or not the request succeeded.
				loadMoreButton.setText("加载更多");
    			// Example: with 45 records, 40 loaded rows keep the footer visible; once the next
    			// page brings the count to 45, the footer is hidden.
    			if(adapter.getCount() >= result.records)
    				loadMoreButton.setVisibility(View.GONE);
    			else
    				loadMoreButton.setVisibility(View.VISIBLE);
			}
		}).execute();
	}
	
	/**
	 * Turns each JSON object into a SalesModel and appends it. If a key is missing, the exception
	 * stops the loop, rows added before it remain, and the adapter is still notified.
	 */
	private void getDataList(JsonModel result) {
		try {
			JSONArray array = result.list;
			for(int i=0; i<array.length(); i++){  
				JSONObject jobj = array.getJSONObject(i);		
				SalesModel model = new SalesModel();
				model.setSalesOrderId(jobj.getInt("SalesOrderId"));
				model.setNumber(jobj.getString("Number"));
				model.setCustomerName(jobj.getString("CustomerName"));
				model.setDate(jobj.getString("Date"));
				model.setDeliveryDate(jobj.getString("DeliveryDate"));
				model.setTotal(jobj.getDouble("Total"));
				model.setUserName(jobj.getString("UserName"));
				model.setSaleUserName(jobj.getString("SaleUserName"));
				model.setPaidUserName(jobj.getString("PaidUserName"));
				model.setValidUserName(jobj.getString("ValidUserName"));
				model.setStorageStateId(jobj.getInt("StorageStateId"));
				model.setStorageState(jobj.getString("StorageState"));
				adapter.addItem(model);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshDataReceiver);
	}
}
