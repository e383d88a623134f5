/*
 * Shows purchase orders between two chosen dates, one page at a time, and opens the selected order
 * in PurchaseInActivity to store it or view it. pageIndex and the adapter's selectItem are the
 * shared state. refreshData resets both and loads page 1, while the load-more footer increments
 * pageIndex and appends the next page. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, updates the selected row's storage state after a save in
 * PurchaseInActivity. Dates move between the text fields, the picker and the request URL as
 * unpadded year-month-day strings.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.PurchaseAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.PurchaseModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseInListActivity extends BaseActivity
{
	/**
	 * Captured once when the activity is built and used only for the initial date text.
	 */
	private Calendar c = Calendar.getInstance();  
	private TextView startDate;
	private TextView endDate;
	private View loadMoreView;
	private Button loadMoreButton;
	private ListView listView;
	private PurchaseAdapter adapter;
	private Button btnIn;
	private int pageIndex = 1;
	/**
	 * The %d takes pageIndex through String.format; loadData appends the start and end dates to
	 * the result.
	 */
	String baseUrl = "/Instorage/PurchaseOrderGridData?name=&page=%d";
	private BroadcastReceiver refreshDataReceiver = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchaseinlist);
		actionBar.setTitle("购货入库");
		// Month is zero-based in Calendar, so 1 is added; no zero padding is applied, and
		// setDatePicker splits the same dash-separated form.
		String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
			+ c.get(Calendar.DAY_OF_MONTH);
		startDate = (TextView)findViewById(R.id.startDate);
		endDate = (TextView)findViewById(R.id.endDate);
		startDate.setText(now);
		endDate.setText(now);
		
		startDate.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View source) 
			{
				TextView startDate = (TextView)source;
				setDatePicker(startDate);
			}
		});
		endDate.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View source) 
			{
				TextView endDate = (TextView)source;
				setDatePicker(endDate);
			}
		});
		
		
		Button btnSearch = (Button)findViewById(R.id.btnSerach);
		btnSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				refreshData();
			}
		});
		
		btnIn = (Button)findViewById(R.id.btnIn);
		// Hidden until a row is selected, since it acts on the selected order.
		btnIn.setVisibility(View.GONE);
		btnIn.setOnClickListener(new OnClickListener()
		{
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0)
			{
				if(adapter.selectItem > -1)
				{
					// The id is sent as a String because PurchaseInActivity reads the extra with
					// getStringExtra and parses it.
					String purchaseOrderId = adapter.getItem(adapter.selectItem).getPurchaseOrderId() + "";
					Intent intent=new Intent(PurchaseInListActivity.this, PurchaseInActivity.class);
					intent.putExtra("purchaseOrderId", purchaseOrderId);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		initListView();
		
		refreshDataReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (intent.getAction().equals("action.refreshPurchaseInList"))
				{
					// The update goes to whatever row is selected; the broadcast's purchaseOrderId
					// extra is not read here.
					if(adapter.selectItem > -1)
					{
						int storageStateId = intent.getIntExtra("storageStateId", 0);
						String storageState = intent.getStringExtra("storageState");
						PurchaseModel model = adapter.getItem(adapter.selectItem);
						model.setStorageStateId(storageStateId);
						model.setStorageState(storageState);
						adapter.setItem(adapter.selectItem,model);
						adapter.notifyDataSetChanged();
						// The row at the current checked position is checked again after the
						// adapter is notified.
						listView.setItemChecked(listView.getCheckedItemPosition(),true);
						// Updates the button label to fit the row's new storage state.
						setOperationState();
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("action.refreshPurchaseInList");  
		registerReceiver(refreshDataReceiver, intentFilter); 
		refreshData();
	}
	
	/**
	 * Splits the field's "year-month-day" text into picker values, taking 1 off the month because
	 * the picker months are zero-based.
	 */
	void setDatePicker(TextView view)
    {
    	String currStr = view.getText().toString();
    	int year = Integer.parseInt(currStr.split("-")[0]);
    	int month = Integer.parseInt(currStr.split("-")[1])-1;
    	int day = Integer.parseInt(currStr.split("-")[2]);
    	
    	Dialog dateDialog = new DatePickerDialog(PurchaseInListActivity.this,
	    		new DatePickerDialog.OnDateSetListener()
	    		{
	    	        @Override
	    	        public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth)
	    	        {
	    	        	StringBuilder str = new StringBuilder("");
	    	            str.append(year + "-" + (month + 1) + "-" + dayOfMonth);
	    	            // Writes the date back in the same format, adding the month offset back,
	    	            // so a later tap can parse it again.
	    	            view.setText(str);
	    	        }
	    	    }, year, month, day);
	    	dateDialog.setTitle("请选择日期");  
	    	dateDialog.show();
    }
	
	void initListView()
	{
		// The load-more footer stays hidden until a response reports more records than the list
		// holds.
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// The page index is advanced before loading so the next page's rows are appended
				// to those already shown.
				pageIndex += 1;
				loadData();
			}
		});
		
		listView = (ListView)findViewById(R.id.list_purchase);
		// The footer and header are added before setAdapter, so the header takes position 0 in
		// click positions.
		listView.addFooterView(loadMoreView);
		
		LinearLayout headerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listitem_purchase, null);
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
		
		List<PurchaseModel> list = new ArrayList<PurchaseModel>();
		adapter = new PurchaseAdapter(this,list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.w("activity", position + "");
				listView.setItemChecked(position, true);
				// Position 0 is the header, so adapter indices are one lower; the header itself
				// gives -1, which selects no order.
				adapter.setSelectItem(position-1);
				if(adapter.selectItem > -1)
					setOperationState();
			}
    	});
	}
	
	void setOperationState()
	{
		// Storage state 0 means the order is not yet stored, so the button offers storing; any
		// other state offers viewing, and both cases show the button.
		PurchaseModel model = adapter.getItem(adapter.selectItem);
		//未入库的订单
		if(model.getStorageStateId()==0)
		{
			btnIn.setVisibility(View.VISIBLE);
			btnIn.setText("入库");
		}
		else
		{
			btnIn.setVisibility(View.VISIBLE);
			btnIn.setText("查看");
		}
	}
	
	void refreshData()
	{
		// The selection and checked choices are cleared because their indices refer to the list
		// being discarded.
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
		// Start and end are appended as raw text from the date fields.
		requestUrl += "&start=" + start + "&end=" + end;
		
		HttpGetAsyncTask getAsyncTask = new HttpGetAsyncTask(this,requestUrl, new HttpCallBack() 
		{
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) 
			{
				if(result.status==200)
				{
					getDataList(result);
				}
				else
				{
					Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
				}
				
				loadMoreButton.setText("加载更多");
                // result.records is compared with the rows loaded so far; with 45 records and 40
                // loaded the button stays visible, and once 45 are loaded it hides.
                if(adapter.getCount() >= result.records)
                {
                	loadMoreButton.setVisibility(View.GONE);
                }
                else
                {
                	loadMoreButton.setVisibility(View.VISIBLE);
                }
			}
		});
		getAsyncTask.execute();
	}
	
	private void getDataList(JsonModel result)
	{
		try 
		{
			// Any exception stops the loop, keeping rows added before it; the adapter is still
			// notified afterwards.
			JSONArray array = result.list;
			for(int i=0;i<array.length();i++) 
			{
				JSONObject jobj = array.getJSONObject(i);
				
				PurchaseModel model = new PurchaseModel();
				model.setPurchaseOrderId(jobj.getInt("PurchaseOrderId"));
				model.setNumber(jobj.getString("Number"));
				model.setDate(jobj.getString("Date"));
				model.setDeliveryDate(jobj.getString("DeliveryDate"));
				model.setUserName(jobj.getString("UserName"));
				model.setStorageStateId(jobj.getInt("StorageStateId"));
				model.setStorageState(jobj.getString("StorageState"));
				adapter.addItem(model);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate, so it gets no broadcasts after the
		// activity is destroyed.
		unregisterReceiver(refreshDataReceiver);
	}
}
