/*
 * Shows a paged customer list, filtered by kind and name, and opens the edit screen to add or
 * change a customer. Choosing a kind or pressing search calls refreshData, which clears the list
 * and loads page 1. The footer button loads the next page and appends its rows until the count
 * reaches the server's record total. Add and edit both start CustomerEditActivity with request
 * code 1400, and onActivityResult inserts or replaces the returned model. A header row sits at
 * list position 0, so an adapter index is the list position minus one.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.CustomerAdapter;
import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.model.CustomerModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerListActivity extends BaseActivity {

	private ListView listView;
	private CustomerAdapter adapter;
	private Button loadMoreButton;
	private View loadMoreView;
	private Spinner spiKind;
	private SpinnerAdapter kindAdapter;
	private EditText txtName;
	private int customerKindId;
	private String name;
	/**
	 * With kind 2, name "ab c" and page 3 this becomes
	 * "/Customer/CustomerGridData?customerKindId=2&name=ab%20c&page=3".
	 */
	String baseUrl = "/Customer/CustomerGridData?customerKindId=%d&name=%s&page=%d";

	/**
	 * Counts from 1; refreshData resets it and the footer button raises it.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customerlist);
		actionBar.setTitle("客户管理");

		initKind();

		txtName = (EditText) findViewById(R.id.editText1);

		initListView();

		Button btnSearch = (Button) findViewById(R.id.btnSerach);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}

		});

		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomerListActivity.this,
						CustomerEditActivity.class);
				startActivityForResult(intent, 1400);
			}
		});

		Button btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// A selectItem of -1 means no row is chosen.
				if (adapter.selectItem > -1) {
					String customerId = adapter
							.getItem(adapter.selectItem).getCustomerId() + "";
					Intent intent = new Intent(CustomerListActivity.this,
							CustomerEditActivity.class);
					// Sent as a string; the edit screen parses it back to an int.
					intent.putExtra("customerId", customerId);
					startActivityForResult(intent, 1400);
				} else {
					Toast.makeText(getApplicationContext(), "请选择一条记录",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is checked first, so a result with any other code never reads data.
		if (requestCode == 1400 && resultCode == RESULT_OK
				&& data.hasExtra("CustomerModel")) {
			CustomerModel model = (CustomerModel) data
					.getSerializableExtra("CustomerModel");
			if (data.hasExtra("IsAdd")) {
				// A new customer goes to the top. List position 1 is that row because the header
				// holds position 0.
				adapter.insertItem(0, model);
				listView.setItemChecked(1, true);
				adapter.setSelectItem(0);
			} else if (adapter.selectItem > -1) {
				// An edit replaces the row that was selected when the edit started.
				adapter.setItem(adapter.selectItem, model);
			}
			adapter.notifyDataSetChanged();
			// Re-checks the current row so its highlight survives the data refresh.
			listView.setItemChecked(listView.getCheckedItemPosition(), true);
		}
	}

	/***
	 * 初始化种类选择
	 */
	void initKind() {
		spiKind = (Spinner) findViewById(R.id.spiKind);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		kindAdapter = new SpinnerAdapter(this, items);
		spiKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
				customerKindId = Integer.parseInt(adapter.getItem(position)
						.get("Id").toString());
				// Every kind change reloads from page 1. onCreate never calls loadData, so data
				// arrives only through this listener or the search button.
				refreshData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		String url = "Customer/KindsData";
		new HttpGetAsyncTask(this, url, new HttpCallBack() {
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						HashMap<String, Object> map;
						for (int i = 0; i < result.list.length(); i++) {
							JSONObject jobj = result.list.getJSONObject(i);
							map = new HashMap<String, Object>();
							map.put("Id", jobj.getString("CustomerKindId"));
							map.put("Name", jobj.getString("Name"));
							kindAdapter.addItem(map);
						}
						spiKind.setAdapter(kindAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}

	void initListView() {
		LayoutInflater inflater = getLayoutInflater();
		loadMoreView = inflater.inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		// Hidden until a response shows that more records remain.
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageIndex++;
				loadData();
			}
		});

		listView = (ListView) findViewById(R.id.list_customer);
		// Footer and header are added before setAdapter, which older Android versions require for
		// header and footer views.
		listView.addFooterView(loadMoreView);

		// 列表标题
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.listitem_customer, null);
		TextView numberView = (TextView) layout.findViewById(R.id.numberItem);
		TextView nameView = (TextView) layout.findViewById(R.id.nameItem);
		TextView linkmanView = (TextView) layout.findViewById(R.id.linkmanItem);
		TextView mobileView = (TextView) layout.findViewById(R.id.mobileItem);

		numberView.setText("编号");
		nameView.setText("名称");
		linkmanView.setText("联系人");
		mobileView.setText("手机");
		layout.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(layout);

		List<CustomerModel> list = new ArrayList<CustomerModel>();
		adapter = new CustomerAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.w("activity", position + "");
				listView.setItemChecked(position, true);
				// Subtracting one skips the header. Tapping the header gives -1, which counts as
				// no selection.
				adapter.setSelectItem(position - 1);
			}
		});
	}

	void refreshData() {
		if (adapter.getCount() > 0) {
			adapter.clear();
		}
		// Paging restarts so the cleared list is refilled from the first page instead of a later
		// one.
		pageIndex = 1;
		loadData();
	}

	void loadData() {
		loadMoreButton.setText("正在加载...");
		// The name is read again on every load, so the footer button uses whatever is in the box
		// at that moment.
		name = txtName.getText().toString();
		String requestUrl = String.format(baseUrl, customerKindId, Uri.encode(name),
				pageIndex);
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
				// Example: with 45 records, 40 shown rows keep the button visible; once the next
				// page brings the count to 45, it is hidden.
				if (adapter.getCount() >= result.records) {
					loadMoreButton.setVisibility(View.GONE);
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
	}

	void getDataList(JsonModel result) {

		JSONArray jArray;
		try {
			jArray = result.list;
			// A parsing error stops the loop; rows added before it stay in the list.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jobj = jArray.getJSONObject(i);
				CustomerModel item = new CustomerModel();
				item.setCustomerId(jobj.getInt("CustomerId"));
				item.setCustomerKindId(jobj.getInt("CustomerKindId"));
				item.setNumber(jobj.getString("Number"));
				item.setName(jobj.getString("Name"));
				item.setLinkman(jobj.getString("Linkman"));
				item.setPhone(jobj.getString("Phone"));
				item.setMobile(jobj.getString("Mobile"));
				adapter.addItem(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an error, so rows added before the error are shown.
		adapter.notifyDataSetChanged();
	}

}
