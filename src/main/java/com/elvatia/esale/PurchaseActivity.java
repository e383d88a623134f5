/*
 * Shows purchase orders in a paged list filtered by a start and end date, and lets the user add,
 * edit or delete the selected order. onCreate wires the buttons and builds the list through
 * initListView. It then registers a receiver for "action.refreshPurchase" and calls refreshData,
 * which resets to page 1 and calls loadData. loadData's GET callback appends rows through
 * getDataList and shows or hides the load-more footer. Edit, delete and the receiver all act on
 * the adapter's selectItem, an adapter index where -1 means nothing is selected.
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

import com.elvatia.esale.adapter.PurchaseAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.PurchaseModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {

	private ListView listView;
	private PurchaseAdapter adapter;
	private View loadMoreView;
	private Button loadMoreButton;
	private TextView startDate;
	private TextView endDate;
	/**
	 * Read only in onCreate to build today's date for both date fields.
	 */
	private Calendar c = Calendar.getInstance();

	/**
	 * One-based page number put into baseUrl; refreshData resets it to 1 and the load-more button
	 * increments it.
	 */
	private int pageIndex = 1;

	/**
	 * The %d takes pageIndex, and loadData appends "&start=" and "&end=" with the date field
	 * texts, so page 2 ends in "page=2&start=" followed by the start field text.
	 */
	String baseUrl = "/Instorage/PurchaseOrderGridData?name=&page=%d";
	private BroadcastReceiver refreshDataReceiver = null;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchaselist);
		actionBar.setTitle("购货单记录");
		// Calendar months are zero-based, hence the +1; the result has no zero padding, and
		// setDatePicker parses this same dash-separated year-month-day shape back.
		final String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		startDate = (TextView) findViewById(R.id.startDate);
		endDate = (TextView) findViewById(R.id.endDate);
		startDate.setText(now);
		endDate.setText(now);
		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView startDate = (TextView) v;
				setDatePicker(startDate);
			}
		});
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView endDate = (TextView) v;
				setDatePicker(endDate);
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btnSerach);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshData();
			}
		});
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PurchaseActivity.this, PurchaseEditActivity.class);
				intent.putExtra("loginGuid", loginGuid);
				startActivity(intent);
			}
		});
		Button btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				// selectItem is already an adapter index (list position minus the header), so
				// getItem can use it directly.
				if (adapter.selectItem > -1) {

					String purchaseOrderId = adapter.getItem(adapter.selectItem).getPurchaseOrderId() + "";
					Intent intent = new Intent(PurchaseActivity.this, PurchaseEditActivity.class);
					intent.putExtra("loginGuid", loginGuid);
					intent.putExtra("purchaseOrderId", purchaseOrderId);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button btnDel = (Button) findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				if (adapter.selectItem > -1) {
					// The order is deleted only after confirmation, and the id is read from the
					// selection when "是" is pressed, not when the dialog opens.
					new AlertDialog.Builder(PurchaseActivity.this).setTitle("确认").setMessage("确认删除吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								String purchaseOrderId = adapter.getItem(adapter.selectItem).getPurchaseOrderId() + "";
								delPurchaseOrder(purchaseOrderId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("否", null).show();
				} else {
					Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		initListView();
		// A broadcast carrying a PurchaseModel with an "IsAdd" extra inserts it at adapter index
		// 0, which is list position 1 behind the header, so the checked row and selectItem stay in
		// step. Without "IsAdd" it replaces the selected row, or does nothing if none is selected.
		// Without a model it only refreshes the display.
		refreshDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action.refreshPurchase")) {
					if (intent.hasExtra("PurchaseModel")) {
						PurchaseModel model = (PurchaseModel) intent.getSerializableExtra("PurchaseModel");
						if (intent.hasExtra("IsAdd")) {
							adapter.insertItem(0, model);
							listView.setItemChecked(1, true);
							adapter.setSelectItem(0);
						} else {
							if (adapter.selectItem > -1) {
								adapter.setItem(adapter.selectItem, model);
							}
						}
					}
					adapter.notifyDataSetChanged();
					// Re-checks the current checked position so the row highlight stays after the
					// data change.
					listView.setItemChecked(listView.getCheckedItemPosition(), true);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshPurchase");
		registerReceiver(refreshDataReceiver, intentFilter);
		refreshData();
	}

	/**
	 * Splits the field text on "-" into year, month and day, so text in any other shape makes
	 * parseInt or the index throw. The month is shifted to zero-based for the dialog, and
	 * onDateSet shifts it back, so the field keeps the same format.
	 */
	void setDatePicker(final TextView view) {
		String currStr = view.getText().toString();
		int year = Integer.parseInt(currStr.split("-")[0]);
		final int month = Integer.parseInt(currStr.split("-")[1]) - 1;
		int day = Integer.parseInt(currStr.split("-")[2]);
		Dialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				StringBuilder str = new StringBuilder("");
				str.append(year + "-" + (month + 1) + "-" + dayOfMonth);
				view.setText(str);
			}
		}, year, month, day);
		dateDialog.setTitle("请选择日期");
		dateDialog.show();
	}

	void initListView() {
		// The footer button stays hidden until a response reports more records than the adapter
		// holds.
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// pageIndex is advanced first because loadData reads it to build the URL.
				pageIndex++;
				loadData();
			}
		});

		listView = (ListView) findViewById(R.id.list_purchase);
		listView.addFooterView(loadMoreView);
		// The header reuses the item row layout with column titles, so its columns line up with
		// the data rows.
		LinearLayout headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_purchase, null);
		TextView number = (TextView) headerView.findViewById(R.id.numberItem);
		TextView date = (TextView) headerView.findViewById(R.id.dateItem);
		TextView delivery = (TextView) headerView.findViewById(R.id.deliveryDateItem);
		TextView user = (TextView) headerView.findViewById(R.id.userItem);
		TextView state = (TextView) headerView.findViewById(R.id.stateItem);
		number.setText("编号");
		date.setText("开票日期");
		delivery.setText("到货日期");
		user.setText("制单人");
		state.setText("状态");
		headerView.setBackgroundColor(Color.rgb(0xA8, 0xE3, 0xFD));
		listView.addHeaderView(headerView);

		List<PurchaseModel> list = new ArrayList<PurchaseModel>();
		adapter = new PurchaseAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.w("activity", position + "");
				listView.setItemChecked(position, true);
				// list positions are shifted by one because of the header row
				adapter.setSelectItem(position - 1);
			}
		});

	}

	/**
	 * Used by the search button and onCreate: drops all loaded rows and reloads from page 1 with
	 * the current dates.
	 */
	void refreshData() {
		if (adapter.getCount() > 0) {
			adapter.clear();
		}
		pageIndex = 1;
		loadData();
	}

	/**
	 * The button text shows loading until the callback runs. On status 200 the page's rows are
	 * appended; otherwise the server message is shown. Either way the adapter count is compared
	 * with result.records, the server's total. With 45 records and 40 rows loaded the button stays
	 * visible; once 45 are loaded it is hidden.
	 */
	void loadData() {
		loadMoreButton.setText("正在加载...");
		String start = startDate.getText().toString();
		String end = endDate.getText().toString();
		String requestUrl = String.format(baseUrl, pageIndex);
		requestUrl += "&start=" + start + "&end=" + end;
		new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					getDataList(result);
				} else {
					Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
				}
				loadMoreButton.setText("加载更多");
				if (adapter.getCount() >= result.records) {
					loadMoreButton.setVisibility(View.GONE);
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
	}

	/**
	 * Maps each JSON object's fields into a PurchaseModel and appends it. A missing field or bad
	 * type stops the loop, but rows already added are kept and still displayed by the notify call
	 * below.
	 */
	void getDataList(JsonModel result) {
		try {
			JSONArray array = result.list;
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				PurchaseModel model = new PurchaseModel();
				model.setPurchaseOrderId(jobj.getInt("PurchaseOrderId"));
				model.setNumber(jobj.getString("Number"));
				model.setDate(jobj.getString("Date"));
				model.setDeliveryDate(jobj.getString("DeliveryDate"));
				model.setUserName(jobj.getString("UserName"));
				model.setStorageState(jobj.getString("StorageState"));
				adapter.addItem(model);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Posts an empty JSON body with the id in the path. On status 200 the adapter removes
	 * whichever row is selected when the response arrives, not a row matched by id.
	 */
	@SuppressLint("ShowToast")
	void delPurchaseOrder(String purchaseOrderId) throws JSONException {
		JSONObject param = new JSONObject();
		new HttpPostAsyncTask(this, "Instorage/PurchaseOrderDelete/" + purchaseOrderId, param, new HttpCallBack() {
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					adapter.removeSelectedItem();
					adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "删除失败:" + result.msg, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(refreshDataReceiver);
	}
}
