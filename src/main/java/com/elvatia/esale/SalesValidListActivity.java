/*
 * Lists sales orders for review between two dates. It loads them from the server one page at a
 * time and appends each page to the adapter. onCreate and the search button call refreshData,
 * which clears the rows and the selection and resets the page to 1 before loadData; the footer
 * button increments pageIndex and loads again. Tapping a row stores its position in
 * adapter.selectItem and shows the action button, which opens SalesValidActivity with that order's
 * id. The broadcast "action.refreshSalesValidList" updates only the selected row's ValidUserName
 * in place, without reloading.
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

import com.elvatia.esale.adapter.SalesValidAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesValidListActivity extends BaseActivity {

	private Button btnValid;
	private SalesValidAdapter adapter;
	private View loadMoreView;
	private Button loadMoreButton;
	private ListView listView;

	private TextView startDate;
	private TextView endDate;
	/**
	 * Used only to fill both date fields with today's date.
	 */
	private Calendar c = Calendar.getInstance();

	/**
	 * One-based page number put into baseUrl's %d; refreshData resets it to 1 and the load-more
	 * button increments it.
	 */
	private int pageIndex = 1;
	String baseUrl = "/Outstorage/SalesOrderGridData?name=&page=%d";
	private BroadcastReceiver refreshDataReceiver = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_salesvalidlist);
		actionBar.setTitle("销售审核");

		// Calendar months are zero-based, hence the +1, and there is no zero padding, so MONTH 2
		// and DAY_OF_MONTH 5 give "Y-3-5"; setDatePicker splits this format on "-".
		String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
				+ "-" + c.get(Calendar.DAY_OF_MONTH);

		// 设置开始和结束日期
		startDate = (TextView) findViewById(R.id.startDate);
		endDate = (TextView) findViewById(R.id.endDate);
		startDate.setText(now);
		endDate.setText(now);
		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView view = (TextView) arg0;
				setDatePicker(view);
			}
		});
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView view = (TextView) arg0;
				setDatePicker(view);
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btnSerach);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshData();
			}
		});

		btnValid = (Button) findViewById(R.id.btnValid);
		// Hidden until a row is tapped; setOperationState makes it visible.
		btnValid.setVisibility(View.GONE);
		btnValid.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				// -1 means no row is selected, the value refreshData sets.
				if (adapter.selectItem > -1) {
					String salesOrderId = String.valueOf(adapter.getItem(adapter.selectItem)
							.getSalesOrderId());
					Intent intent = new Intent(SalesValidListActivity.this,
							SalesValidActivity.class);
					intent.putExtra("salesOrderId", salesOrderId);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "请选择一条记录",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		initListView();

		// 创建广播接收器
		refreshDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 如果当前动作是刷新数据动作
				if (intent.getAction().equals("action.refreshSalesValidList")) {
					// After a refresh the selection is -1 and there is no row to update.
					if (adapter.selectItem<0)
						return;
					// Only ValidUserName is taken from the broadcast model; every other field of
					// the row keeps its loaded value.
					SalesModel newModel = (SalesModel) intent
							.getSerializableExtra("SalesModel");
					SalesModel model = adapter.getItem(adapter.selectItem);
					model.setValidUserName(newModel.getValidUserName());
					adapter.setItem(adapter.selectItem, model);
					adapter.notifyDataSetChanged();
					// Re-checks the checked position after the data change, then setOperationState
					// relabels the button, which switches to the second label once the name is
					// non-empty.
					listView.setItemChecked(listView.getCheckedItemPosition(),
							true);
					setOperationState();
				}
			}
		};
		// 动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshSalesValidList");
		// Stays registered for the activity's lifetime and is unregistered in onDestroy.
		registerReceiver(refreshDataReceiver, intentFilter);

		// The first page loads at once, with today as both start and end.
		refreshData();
	}

	void setDatePicker(final TextView view) {
		String currStr = view.getText().toString();
		// Parses the "y-m-d" text written by onCreate or onDateSet back into numbers, turning the
		// month zero-based again for the dialog; text that is not three numbers throws
		// NumberFormatException.
		int year = Integer.parseInt(currStr.split("-")[0]);
		int month = Integer.parseInt(currStr.split("-")[1]) - 1;
		int day = Integer.parseInt(currStr.split("-")[2]);
		Dialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						StringBuilder str = new StringBuilder("");
						// Writes the same unpadded format, month plus one; the new date only takes
						// effect on the next search or load-more.
						str.append(year + "-" + (month + 1) + "-" + dayOfMonth);
						view.setText(str);
					}
				}, year, month, day);
		dateDialog.setTitle("请选择日期");
		dateDialog.show();
	}

	void initListView() {
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore,
				null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);
		// Stays hidden until a response reports more records than the adapter holds.
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Incrementing before loading makes the next page append to the rows already shown
				// instead of replacing them.
				pageIndex++;
				loadData();
			}
		});

		listView = (ListView) findViewById(R.id.list_salesvalid);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		listView.addFooterView(loadMoreView);
		List<SalesModel> list = new ArrayList<SalesModel>();

		adapter = new SalesValidAdapter(this, list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("activity", Integer.toString(position));
				listView.setItemChecked(position, true);
				adapter.setSelectItem(position);
				setOperationState();
			}
		});
	}

	void setOperationState() {
		SalesModel model = adapter.getItem(adapter.selectItem);
		// An empty ValidUserName means the order is not yet reviewed and gets the first label; any
		// other value gets the second label. Both branches show the button.
		if (model.getValidUserName().equals("")) {
			btnValid.setVisibility(View.VISIBLE);
			btnValid.setText("审核");
		} else {
			btnValid.setVisibility(View.VISIBLE);
			btnValid.setText("查看");
		}
	}

	void refreshData() {
		// The selection is cleared together with the rows, so no stale position can index the
		// emptied adapter.
		adapter.selectItem = -1;
		adapter.clear();
		adapter.notifyDataSetChanged();
		listView.clearChoices();
		pageIndex = 1;
		loadData();
	}

	void loadData() {
		loadMoreButton.setText("正在加载...");

		String start = startDate.getText().toString();
		String end = endDate.getText().toString();

		// For page 2 this gives ".../SalesOrderGridData?name=&page=2&start=<start>&end=<end>",
		// with the date text appended unencoded.
		String requestUrl = String.format(baseUrl, pageIndex);
		requestUrl += "&start=" + start + "&end=" + end;

		HttpCallBack back = new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				// A non-200 result shows the server message and adds no rows, but the footer is
				// still updated below.
				if (result.status == 200) {
					getDataList(result);
				} else {
					Toast.makeText(getApplicationContext(), result.msg,
							Toast.LENGTH_SHORT).show();
				}
				loadMoreButton.setText("加载更多");
				// records is the total count the server reports; with 20 of 45 rows loaded the
				// button stays visible, and with 45 of 45 it is hidden.
				if (adapter.getCount() >= result.records)
					loadMoreButton.setVisibility(View.GONE);
				else
					loadMoreButton.setVisibility(View.VISIBLE);
			}
		};
		HttpGetAsyncTask task = new HttpGetAsyncTask(this, requestUrl, back);
		task.execute();
	}

	private void getDataList(JsonModel result) {
		// A missing key or a wrong type stops the loop at that row; rows added before the failure
		// stay in the adapter.
		try {
			JSONArray array = result.list;
			for (int i = 0; i < array.length(); i++) {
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even after a parse failure, so a partial page is still shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// 注销广播接收器
		super.onDestroy();
		unregisterReceiver(refreshDataReceiver);
	}
}
