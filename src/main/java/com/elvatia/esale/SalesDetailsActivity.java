/*
 * Shows a paged list of sales detail records, each an order with its goods lines, filtered by a
 * start and end date. onCreate sets both dates to today, wires the date pickers and the Search
 * button, builds the list, then calls refreshData. refreshData clears the adapter and the
 * selection, then loads page 1. loadData posts the date range as two conditions on s.Date, with
 * the page number in the URL, and its callback passes the JSON to getDataList, which appends the
 * parsed orders and their goods. The footer button asks for the next page while fewer rows are
 * loaded than the server's record count.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesDetailsAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesDetailGoodsModel;
import com.elvatia.esale.model.SalesDetailModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售明细
 * 
 *
 */
public class SalesDetailsActivity extends BaseActivity {

	private Button loadMoreButton;
	private View loadMoreView;
	private ListView listView;
	private SalesDetailsAdapter adapter;
	private TextView startDate, endDate;
	private Calendar c = Calendar.getInstance(); 
	private int pageIndex = 1;
	// The %d takes pageIndex.
	String baseUrl = "/Outstorage/SalesDetailGridData?page=%d";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salesdetailslist);

		actionBar.setTitle("销售明细");
		
		// Uses the same unpadded year-month-day format that setDatePicker splits on "-".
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

		initListView();
		refreshData();
	}
	
	void setDatePicker(final TextView view){
		String currStr = view.getText().toString();
		int year = Integer.parseInt(currStr.split("-")[0]);
		// Zero-based for DatePickerDialog; onDateSet adds the 1 back.
		int month = Integer.parseInt(currStr.split("-")[1])-1;
		int day = Integer.parseInt(currStr.split("-")[2]);
		Dialog dateDialog = new DatePickerDialog(SalesDetailsActivity.this,
				new DatePickerDialog.OnDateSetListener() {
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
		loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		// Hidden until loadData's callback sees that more records remain.
		loadMoreButton.setVisibility(View.GONE);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pageIndex += 1;
				loadData();
			}
		});
		// There is no header row here, so list positions equal adapter indexes.
		listView = (ListView) this.findViewById(R.id.list_sales);
		listView.addFooterView(loadMoreView);

		List<SalesDetailModel> list = new ArrayList<SalesDetailModel>();
		adapter = new SalesDetailsAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	void refreshData(){
		// Resetting the selection, notifying and clearing choices before the reload leaves no
		// highlight on a row that no longer exists. The list also shows empty while the request
		// runs.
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
		// Only the page goes in the query string; the dates travel in the POST body.
		String requestUrl = String.format(baseUrl, pageIndex);
		
		JSONObject param = new JSONObject();
		try{
			// arrparam holds two Field/Condition/Value objects on s.Date: one for >= start and one
			// for <= end.
			JSONArray jarr = new JSONArray();
			JSONObject startCondition = new JSONObject();
			startCondition.put("Field", "s.Date");
			startCondition.put("Condition", ">=");
			startCondition.put("Value", start);
			jarr.put(startCondition);
			JSONObject endCondition = new JSONObject();
			endCondition.put("Field", "s.Date");
			endCondition.put("Condition", "<=");
			endCondition.put("Value", end);
			jarr.put(endCondition);
			param.put("arrparam", jarr);
		}
		catch(JSONException e){
			// If building fails, param may lack arrparam, and the request is still sent.
			e.printStackTrace();
		}
		
		new HttpPostAsyncTask(this, requestUrl, param, new HttpCallBack() {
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
				// Shows the button while the loaded count is below result.records. This also runs
				// after a failed response.
				if(adapter.getCount()>=result.records){
					loadMoreButton.setVisibility(View.GONE);
				}else{
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
	}
	
	private void getDataList(JsonModel result){
		try{
			JSONArray array = result.list;
			// A missing or mistyped field throws, which ends the loop. Orders added before it
			// remain.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = array.getJSONObject(i);
				SalesDetailModel model = new SalesDetailModel();
				model.setSalesOrderId(jobj.getInt("SalesOrderId"));
				model.setNumber(jobj.getString("Number"));
				model.setDate(jobj.getString("Date"));
				model.setCustomerName(jobj.getString("CustomerName"));
				model.setUserName(jobj.getString("UserName"));
				model.setOutUserName(jobj.getString("OutUserName"));
				model.setTotal(jobj.getDouble("Total"));

				List<SalesDetailGoodsModel> goods = new ArrayList<SalesDetailGoodsModel>();
				// Each order must carry a goods array. If the array or any of its fields fails to
				// parse, that order is not added and later orders are skipped.
				JSONArray goodsArr = jobj.getJSONArray("goods");
				for(int j=0; j<goodsArr.length();j++){
					JSONObject goodsObj = goodsArr.getJSONObject(j);
					SalesDetailGoodsModel goodsModel = new SalesDetailGoodsModel();
					goodsModel.setGoodsName(goodsObj.getString("GoodsName"));
					goodsModel.setUnit(goodsObj.getString("Unit"));
					goodsModel.setSpec(goodsObj.getString("Spec"));
					goodsModel.setColorCode(goodsObj.getString("ColorCode"));
					goodsModel.setPrice(goodsObj.getDouble("Price"));
					goodsModel.setQuantity(goodsObj.getDouble("Quantity"));
					goodsModel.setAmount(goodsObj.getDouble("Amount"));
					goods.add(goodsModel);
				}
				model.setGoods(goods);

				adapter.addItem(model);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Runs even after a parse failure, so the rows added so far are shown.
		adapter.notifyDataSetChanged();
	}
}
