/*
 * Loads one sales order by the id passed in the intent, shows its header fields and goods lines,
 * and lets one button approve or unapprove it. bindData fetches the order, fills the views and
 * stores valided, which sets the button label and which endpoint postData calls. After a
 * successful post, it broadcasts "action.refreshSalesValidList" with a SalesModel holding the
 * order id, user name and valid user name, then closes. If the intent has no id, nothing is
 * requested and the button stays hidden.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesEditGoodsAdapter;
import com.elvatia.esale.model.EditGoodsModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;
import com.elvatia.esale.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesValidActivity extends BaseActivity {
	private TextView txtKindName;
	private TextView txtCustomerName;
	private TextView txtLinkman;
	private TextView txtPhone;
	private TextView txtFax;
	private TextView txtAddress;
	private TextView txtDeliveryDate;	
	private TextView txtDiscount;
	private TextView txtTotal;
	private Button btnSave;
	private ListView listView;
	private SalesEditGoodsAdapter adapter;
	private TextView txtTotalQty;
	private TextView txtTotalPrice;
	private TextView txtTotalAmount;
	/**
	 * One centered toast is reused, and each message replaces its text before show.
	 */
	private Toast toast;
	/**
	 * Comes from the intent extra and is overwritten by the id in the server reply.
	 */
	private int salesOrderId = 0;
	private Double subTotal = 0.0;
	private String kindName;
	private String customerName;
	private String linkman;
	private String phone;
	private String fax;
	private String address;
	private String deliveryDate;
	private String date;
	private Double discount;
	private Double total;
	/**
	 * Read from the server's "Valided" field; true selects the unapprove label and endpoint.
	 */
	private Boolean valided;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_salesvalid);
		actionBar.setTitle("销售审核");
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		txtKindName= (TextView) findViewById(R.id.customerKind);
		txtCustomerName= (TextView) findViewById(R.id.customerName);
		txtLinkman = (TextView) findViewById(R.id.linkman);
		txtPhone = (TextView) findViewById(R.id.phone);
		txtFax = (TextView) findViewById(R.id.fax);
		txtAddress = (TextView) findViewById(R.id.address);
		txtDeliveryDate = (TextView) findViewById(R.id.deliveryDate);
		txtDiscount= (TextView) findViewById(R.id.discount);
		txtTotal= (TextView) findViewById(R.id.total);
		btnSave = (Button)findViewById(R.id.btnSave);
		// Hidden until bindData succeeds, so the button can only be clicked after valided has been
		// assigned.
		btnSave.setVisibility(View.GONE);
		initSave();
		Intent intent = getIntent();
		if(intent.hasExtra("salesOrderId"))
		{
			// The id arrives as a string extra and is parsed to int; a non-numeric value throws
			// NumberFormatException.
			salesOrderId = Integer.parseInt(intent.getStringExtra("salesOrderId"));
			bindData();
		}
	}
	
	private void bindData()
	{
		String requestUrl = "Outstorage/GetSalesOrder/" + salesOrderId;
		HttpGetAsyncTask task = new HttpGetAsyncTask(SalesValidActivity.this, requestUrl, new HttpCallBack() {
			
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) {
				if(result.status == 200) {
					try {
						salesOrderId = result.data.getInt("SalesOrderId");
						kindName = result.data.getString("CustomerKindName");
						customerName = result.data.getString("CustomerName");
						linkman = result.data.getString("CustomerLinkman");
						phone = result.data.getString("CustomerPhone");
						fax = result.data.getString("CustomerFax");
						address = result.data.getString("CustomerAddress");
						date = result.data.getString("Date");
						deliveryDate = result.data.getString("DeliveryDate");
						discount = result.data.getDouble("Discount");
						total = result.data.getDouble("Total");
						// Each getter throws JSONException on a missing key, which skips all later
						// binding and leaves the save button hidden.
						valided = result.data.getBoolean("Valided");
						//绑定数据
						txtKindName.setText(kindName);
						txtCustomerName.setText(customerName);
						txtLinkman.setText(linkman);
						txtPhone.setText(phone);
						txtFax.setText(fax);
						txtAddress.setText(address);
						txtDeliveryDate.setText(deliveryDate);
						txtDiscount.setText(discount.toString());
						txtTotal.setText(total.toString());					
						JSONArray goods = result.data.getJSONArray("Goods");
						// Converts the goods array into maps keyed by the JSON field names, which
						// bindGoods binds by key.
						List<Map<String, Object>> list = JSONUtil.toMapList(goods);
						bindGoods(list);
						
						btnSave.setVisibility(View.VISIBLE);
						// The layout's own label stays for unapproved orders; only approved ones
						// get "反审核".
						if(valided)
							btnSave.setText("反审核");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		task.execute();
	}
	
	/**
	 * Binds goods rows by matching each key in order to a row view id, then fixes the list height
	 * to the sum of the row heights plus the dividers between them, so every row is shown without
	 * the list scrolling by itself. Example: 3 rows of 60px with 1px dividers give 180 + 2 = 182.
	 */
	private void bindGoods(List<Map<String, Object>> list) {
		listView = (ListView) findViewById(R.id.list_goods);
		SimpleAdapter listAdapter = new SimpleAdapter(this, list, R.layout.listitem_sales_goods, 
				new String[] {"GoodsName", "Spec", "ColorCode", "Quantity", "Unit", "Price", "Amount" },
				new int[] { R.id.nameItem, R.id.specItem, R.id.ccodeItem, R.id.qtyItem, R.id.unitItem, R.id.priceItem, R.id.amountItem });
		listView.setAdapter(listAdapter);
        
		int totalHeight = 0;  
        for (int i = 0; i < listAdapter.getCount(); i++) {  
            View listItem = listAdapter.getView(i, null, listView);  
            // Passing 0 for both specs measures with UNSPECIFIED mode, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }  
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  

        listView.setLayoutParams(params); 
	}

	private void initGoods()
	{		
		listView = (ListView) findViewById(R.id.list_goods);
		
		List<EditGoodsModel> list = new ArrayList<EditGoodsModel>();
		adapter = new SalesEditGoodsAdapter(this, list);		
		listView.setAdapter(adapter);
		adapter.registerDataSetObserver(new DataSetObserver(){
	        @Override
	        public void onChanged() {
	        	int totalHeight = 0;  
	            for (int i = 0; i < adapter.getCount(); i++) {  
	                View listItem = adapter.getView(i, null, listView);  
	                listItem.measure(0, 0);
	                totalHeight += listItem.getMeasuredHeight();
	            }  
	            
	            ViewGroup.LayoutParams params = listView.getLayoutParams();  
	            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));  

	            listView.setLayoutParams(params);            	
	        }

	    });        
	}
	
	private void initSave(){
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				try {
					postData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Posts an empty JSON body with the order id in the query string and picks the unapprove path
	 * when the order is already approved.
	 */
	private void postData() throws JSONException {
		 JSONObject param = new JSONObject();
		 String url = "Outstorage/SalesOrderValid?id=";
		 if(valided)
			 url = "Outstorage/SalesOrderUnValid?id="; 
		 url += salesOrderId;
         HttpPostAsyncTask task = new HttpPostAsyncTask(this,url, param, new HttpCallBack() {
         	@Override
		    public void execute(JsonModel result) throws JSONException {
         		if(result.status == 200) {
         			// The broadcast carries only the id and two user names; other SalesModel
         			// fields stay at their defaults.
         			Intent intent = new Intent();
         			SalesModel model = new SalesModel();
        			model.setSalesOrderId(result.data.getInt("SalesOrderId"));
        			model.setUserName(result.data.getString("UserName"));
        			model.setValidUserName(result.data.getString("ValidUserName"));
        			
        			intent.putExtra("SalesModel", model);
        			intent.setAction("action.refreshSalesValidList");  	
        			SalesValidActivity.this.sendBroadcast(intent); 	
        			// Finishes only on success; on failure, the screen stays open and shows the
        			// server message.
        			SalesValidActivity.this.finish();	    			
  
	             } else {
	            	toast.setText(result.msg);
	      			toast.show();
	             }
         	}
         });	        
         // Sets the progress text that the task is given to show while the request runs.
         task.setMsg("正在保存...");
         task.execute();	
	}
}
