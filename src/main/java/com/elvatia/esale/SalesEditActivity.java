/*
 * Edits a single sales order. The screen fills spinners for customer kind and salesperson from the
 * server, can load an existing order by id into every field, and posts the whole order back. Goods
 * rows live in a SalesEditGoodsAdapter. A data-set observer on it refreshes the footer totals, the
 * subtotal and the list height, then calls CalcTotal, which derives total and verify from subtotal
 * minus discount. The discount watcher also calls CalcTotal, and the initing flag lets one text
 * change during loading pass without recomputing. Saving checks the order against its kind, posts
 * JSON, broadcasts the returned summary under action.refreshSales and keeps the new id for later
 * saves.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesEditGoodsAdapter;
import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.model.CustomerModel;
import com.elvatia.esale.model.EditGoodsModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.DensityUtil;
import com.elvatia.esale.util.GoodsItemCallBack;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesEditActivity extends BaseActivity {
	/**
	 * True while the order may be changed; disableEdit sets it to false when a loaded order comes
	 * back validated.
	 */
	private Boolean editable;
	/**
	 * Zero marks a new order. After the first successful save the server's id replaces it, so
	 * later saves from this screen update that same order.
	 */
	private int salesOrderId=0;
	/**
	 * Customer kind id taken from the kind spinner. Kind 1 hides the customer picker and is
	 * checked on typed linkman and phone; kinds above 1 need a picked customer.
	 */
	private int kindId;
	/**
	 * No customer can be held two ways: 0 (nothing picked, or the picker cleared) or null (kind 1
	 * selected). The save check treats both alike.
	 */
	private Integer customerId;
	private String customerName;
	private String linkman;
	private String phone;
	private String fax;
	private String address;
	private int saleUserId;
	/**
	 * Order date, set to today in onCreate or taken from the loaded order. It is posted unchanged,
	 * since no control here edits it.
	 */
	private String date;
	/**
	 * Kept as year-month-day with unpadded numbers, because the date picker splits it on "-" into
	 * three integers.
	 */
	private String deliveryDate;
	private Double discount;
	private Double total;
	private Double verify;
	private Double appendfee;
	private int appendfeeFrom;
	
	private Spinner spiKind;
	private SpinnerAdapter kindAdapter;
	
	private View customerContainer;
	private CustomerAutoComplete autoCustomer;
	
	private Spinner spiSaler;
	private SpinnerAdapter salerAdapter;
	
	private TextView txtDeliveryDate;
	
	private EditText txtLinkman;
	private EditText txtPhone; 
	private EditText txtFax; 
	private EditText txtAddress; 
	
	private Button btnAddGoods;
	private ListView listView;
	private SalesEditGoodsAdapter adapter;
	private SalesGoodsEditDialog goodsDialog;
	private TextView txtTotalQty;
	private TextView txtTotalPrice;
	private TextView txtTotalAmount;
	/**
	 * Sum of row amounts, written by the goods observer and read by CalcTotal.
	 */
	private Double subTotal=0.0;
	/**
	 * While true, the next CalcTotal call only clears this flag; bindData sets it before it fills
	 * the fields.
	 */
	private Boolean initing = false;
	
	private EditText txtDiscount;
	private EditText txtTotal;
	private EditText txtVerify;
	private EditText txtAppendfee;
	private RadioGroup rgAppendfeeFrom;
	private RadioButton rbAppendfeeFrom0;
	private RadioButton rbAppendfeeFrom1;
	
	private Button btnSave;
	
    private Toast toast;
    
    /**
     * Set by bindData and cleared by the next kind selection.
     */
    private Boolean initKind=false;
    /**
     * Server flag read by bindData; when true the order is locked through disableEdit.
     */
    private Boolean valided;
    
	/**
	 * Builds the screen in a fixed order, then either loads an existing order or sets defaults for
	 * a new one.
	 */
	@SuppressLint("ShowToast") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salesedit);
		
		actionBar.setTitle("销售单");
		
		// A single toast, centred, is reused for every message by changing its text.
		toast = Toast.makeText(SalesEditActivity.this,"",Toast.LENGTH_SHORT); 
		toast.setGravity(Gravity.CENTER, 0, 0); 
		
		editable=true;
		
		// Today's date as year-month-day with unpadded numbers. Calendar counts months from 0, so
		// index 2 is written as 3, not 03. Both the order date and the delivery date start from
		// it.
		Calendar c = Calendar.getInstance();
		int yearOfNow = c.get(Calendar.YEAR);
		int monthOfNow = c.get(Calendar.MONTH)+1;
		int dayOfNow = c.get(Calendar.DAY_OF_MONTH);
		
		String now = yearOfNow + "-" + monthOfNow + "-" + dayOfNow;
		date = now;
		deliveryDate=now;
		
		// These defaults are set before any view exists; the kind list callback and bindData may
		// replace kindId later.
		kindId = 1;
		customerId = 0;
		
		customerContainer = findViewById(R.id.customerContainer);
		
		txtLinkman = (EditText) findViewById(R.id.linkman);
		txtPhone = (EditText) findViewById(R.id.phone);
		txtFax = (EditText) findViewById(R.id.fax); 
		txtAddress = (EditText) findViewById(R.id.address); 
		
		// initCustomer runs before initKind because the kind listener calls autoCustomer. bindData
		// runs last because the loaded values and disableEdit touch btnSave, btnAddGoods, the
		// adapter and every text field.
		initCustomer();
		initKind();
		initSaler();
		initDeliveryDate();
		
		initAddGoods();
		initGoods();
		
		txtDiscount=(EditText)findViewById(R.id.discount);
		// Each edit of the discount reruns CalcTotal, so total and verify follow it keystroke by
		// keystroke.
		txtDiscount.addTextChangedListener(new TextWatcher(){ 
			public void afterTextChanged(Editable s) { 

			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, 
					int after) { 

			} 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				CalcTotal();
			} 
        	}); 
		
		txtTotal=(EditText)findViewById(R.id.total);
		
		txtVerify=(EditText)findViewById(R.id.verify);
		
		txtAppendfee=(EditText)findViewById(R.id.appendfee);
		
		rbAppendfeeFrom0=(RadioButton)findViewById(R.id.rbAppendfeeFrom0);
		rbAppendfeeFrom1=(RadioButton)findViewById(R.id.rbAppendfeeFrom1);
		
		rgAppendfeeFrom=(RadioGroup)findViewById(R.id.appendfeeFrom);
		// Keeps appendfeeFrom in step with the radio buttons, and also fires when bindData checks
		// a button; 0 and 1 are the only values set here.
		rgAppendfeeFrom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
		 @Override  
		 public void onCheckedChanged(RadioGroup group, int checkedId) {  
		  switch (checkedId) {  
		    case R.id.rbAppendfeeFrom0:
		    	appendfeeFrom = 0;
		    	break;  
		    case R.id.rbAppendfeeFrom1:  
		    	appendfeeFrom = 1;
		    	break;  
		   }  
		  }
		});
		
		initSave();
		
		Intent intent = this.getIntent();
    	// An incoming salesOrderId opens an existing order and loads it. Without it, a new order
    	// starts with salesOrderId 0 and kind id 3 preselected once the kinds arrive.
    	if (intent.hasExtra("salesOrderId")) {
    		// The extra arrives as a string and is parsed as an int; a non-numeric value throws
    		// here.
    		salesOrderId = Integer.parseInt(intent.getStringExtra("salesOrderId"));
    		bindData();
    	}
    	else {
    		kindId = 3;
    	}
	}
	
	private void bindData() {
		// Fetches one order by id; the callback fills the header fields, the goods rows and the
		// lock state.
		String requestUrl = "Outstorage/GetSalesOrder/"+salesOrderId;
		HttpGetAsyncTask task = new HttpGetAsyncTask(SalesEditActivity.this, requestUrl, new HttpCallBack() {  
			@SuppressLint("ShowToast")  
			@Override
	        public void execute(JsonModel result) {
				if (result.status == 200) {
					String s;
					try {
						// Set before any text changes. The discount setText below fires the
						// watcher, and that CalcTotal call then only clears this flag, so the
						// server's total and verify are not replaced at that point.
						initing = true;
						
						salesOrderId = result.data.getInt("SalesOrderId");
						kindId = result.data.getInt("CustomerKindId");
						
						// CustomerId is read as text. The value "0" leaves customerId as it is,
						// which is 0 for an order opened fresh.
						s = result.data.getString("CustomerId");
						if (s != null && !s.equals("0")) {
							customerId = Integer.parseInt(s);
						}
						
						customerName = result.data.getString("CustomerName");
						linkman = result.data.getString("CustomerLinkman");
						phone = result.data.getString("CustomerPhone");
						fax = result.data.getString("CustomerFax");
						address = result.data.getString("CustomerAddress");
						saleUserId = result.data.getInt("SaleUserId");
						date = result.data.getString("Date");
						deliveryDate = result.data.getString("DeliveryDate");
						discount = result.data.getDouble("Discount");
						total = result.data.getDouble("Total");
						appendfee = result.data.getDouble("Appendfee");
						appendfeeFrom = result.data.getInt("AppendfeeFrom");
						verify = result.data.getDouble("Verify");
						valided = result.data.getBoolean("Valided");
						
						initKind = true;
						// Selecting the kind can fire the kind listener, which for kind 1 hides
						// the customer box and nulls customerId.
						spiKind.setSelection(kindAdapter.getPositionById(kindId + ""));
						autoCustomer.setShowText(customerName);
						txtLinkman.setText(linkman);
						txtPhone.setText(phone);
						txtFax.setText(fax);
						txtAddress.setText(address);
						txtDeliveryDate.setText(deliveryDate);
						txtDiscount.setText(discount.toString());
						txtTotal.setText(total.toString());
						txtVerify.setText(verify.toString());
						txtAppendfee.setText(appendfee.toString());
						// Any appendfeeFrom other than 0 checks the second button. Through the
						// radio listener, a stored value such as 2 is therefore shown, and kept,
						// as 1.
						if (appendfeeFrom == 0) {
							rbAppendfeeFrom0.setChecked(true);
						}
						else {
							rbAppendfeeFrom1.setChecked(true);
						}
						spiSaler.setSelection(salerAdapter.getPositionById(saleUserId + ""));
						
						// A validated order is locked through disableEdit before its goods rows
						// are added.
						if (valided) {
							disableEdit();
						}
						
						// Each goods entry becomes an EditGoodsModel; its id, quantity, price and
						// amount are read as text and parsed.
						JSONArray goods = result.data.getJSONArray("Goods");
						for(int i = 0; i < goods.length(); i++){  
					           JSONObject jobj = goods.getJSONObject(i);  
					           EditGoodsModel model = new EditGoodsModel();
					           model.setGoods(jobj.getString("Goods"));
					           model.setGoodsId(Integer.parseInt(jobj.getString("GoodsId")));
					           model.setColorCode(jobj.getString("ColorCode"));
					           model.setUnit(jobj.getString("Unit"));
					           model.setQty(Double.parseDouble(jobj.getString("Quantity")));
					           model.setPrice(Double.parseDouble(jobj.getString("Price")));
					           model.setAmount(Double.parseDouble(jobj.getString("Amount")));
					           
					           adapter.addItem(model);
						}
						// One notification after the loop recomputes the footer totals, subTotal
						// and list height. Its CalcTotal call runs after the discount text change
						// has cleared initing, so total and verify become subtotal minus discount.
						adapter.notifyDataSetChanged();
						
						// Moves focus onto the total field once loading ends.
						txtTotal.setFocusable(true);
				        txtTotal.setFocusableInTouchMode(true);
				        txtTotal.requestFocus();
				        txtTotal.requestFocusFromTouch();
				         
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				else {
					toast.setText(result.msg); 
		        	toast.show(); 
				}
	        } 
	    }); 
	    task.execute();
	}
	
	/**
	 * Locks the order. The delivery date no longer opens the picker, the add-goods and save
	 * buttons are hidden, discount and total are disabled, and the adapter is told to lock its
	 * rows.
	 */
	private void disableEdit() {
		editable = false;
		
		txtDeliveryDate.setOnClickListener(null);
		
		btnAddGoods.setVisibility(View.GONE);
		adapter.disableEdit();
		
		txtDiscount.setEnabled(false);
		txtTotal.setEnabled(false);
		
		btnSave.setVisibility(View.GONE);
	}
	
	private void initKind() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Starts with an empty list so the spinner exists before the kinds request returns; the
		// items are added in the callback.
		kindAdapter = new SpinnerAdapter(SalesEditActivity.this, items);
		
		spiKind = (Spinner) findViewById(R.id.spiKind);
		spiKind.setAdapter(kindAdapter);
		
		spiKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("ShowToast") 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();  
				// Ids are stored as strings in the item map and parsed back to int here.
				kindId = Integer.parseInt(adapter.getItem(position).get("Id").toString());
				
				// The customer search is handed the newly chosen kind id.
				autoCustomer.changeUrl(kindId + "");
				customerContainer.setVisibility(View.VISIBLE);
				// Kind 1 hides the customer box and drops any picked customer; every other kind
				// shows it.
				if (kindId == 1) {
					customerContainer.setVisibility(View.GONE);
					customerId = null;
					autoCustomer.setText("");
				}
				
				if (initKind) {
					initKind = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		String url = "Customer/KindsData";
		HttpGetAsyncTask task = new HttpGetAsyncTask(SalesEditActivity.this, url, new HttpCallBack() {  
	        public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						for(int i = 0; i < result.list.length(); i++){  
					           JSONObject jobj = result.list.getJSONObject(i);  
					           HashMap<String, Object> map = new HashMap<String, Object>();  
					           map.put("Id",jobj.getString("CustomerKindId"));
					           map.put("Name", jobj.getString("Name"));
					           kindAdapter.addItem(map);
					     }
					    
						// Setting the adapter again after adding the items makes the spinner show
						// the loaded list.
						spiKind.setAdapter(kindAdapter);
						
						// Preselects whatever kindId holds when the list arrives: 3 for a new
						// order, or the loaded kind if bindData has already run. If the order
						// loads later, bindData makes its own selection.
						if (kindId > 0) {
							spiKind.setSelection(kindAdapter.getPositionById(kindId + ""));
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
	    }); 
	    task.execute();
	}
	
	private void initCustomer() {
		autoCustomer=(CustomerAutoComplete)findViewById(R.id.autoCustomer);
		autoCustomer.setClickCallBack(new AdapterClickCallBack() {
            @Override
            public void OnClick(HashMap<String, Object> map) {
        	    // Only an entry with an id above 0 is taken. It sets customerId and the name and
        	    // overwrites linkman, phone, fax and address.
        	    int id = Integer.parseInt(map.get("CustomerId").toString());
                if (id > 0) {
                	customerId = id;
            	    String name = map.get("Name").toString();
            	    customerName = name;
            	    String linkman = map.get("Linkman").toString();
            	    String phone = map.get("Phone").toString();
            	    String fax = map.get("Fax").toString();
            	    String address = map.get("Address").toString();
                	
                	autoCustomer.setShowText(name);
                	txtLinkman.setText(linkman);
        			txtPhone.setText(phone);
        			txtFax.setText(fax);
        			txtAddress.setText(address);
                }
            	 
           }
        });
		autoCustomer.setClearTextCallBack(new AdapterClickCallBack() {
            @Override
            public void OnClick(HashMap<String, Object> map) {
            	// Clearing the search drops only the id; the name and contact fields keep their
            	// text. Save then asks for a customer if the kind is above 1.
            	customerId = 0;
           }
        });		
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK result is read as a customer pick, whatever the request code. It sets only
		// customerId and the name, shown and posted.
		if (resultCode == Activity.RESULT_OK){
			CustomerModel model = (CustomerModel) data.getSerializableExtra("CustomerModel");
			
			customerId = model.getCustomerId();
			customerName = model.getName();
			autoCustomer.setShowText(model.getName());
		}
	}
	
	private void initSaler() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		salerAdapter = new SpinnerAdapter(SalesEditActivity.this, items);
		
		spiSaler = (Spinner) findViewById(R.id.spiSaler);
		spiSaler.setAdapter(salerAdapter);
		
		spiSaler.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("ShowToast") 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();  
				// Records the chosen salesperson's id, parsed from the string stored in the map.
				saleUserId = Integer.parseInt(adapter.getItem(position).get("Id").toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		String url = "Outstorage/EmployeeList";
		HttpGetAsyncTask task = new HttpGetAsyncTask(SalesEditActivity.this, url, new HttpCallBack() {  
	        public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						for(int i = 0; i < result.list.length(); i++){  
					           JSONObject jobj = result.list.getJSONObject(i);  
					           HashMap<String, Object> map = new HashMap<String, Object>();  
					           map.put("Id",jobj.getString("UserId"));
					           map.put("Name", jobj.getString("Name"));
					           salerAdapter.addItem(map);
					     }
					    
						spiSaler.setAdapter(salerAdapter);
						
						// For a new order saleUserId is still 0, so no selection is made here and
						// the spinner keeps its default entry, which the listener records.
						if (saleUserId > 0) {
							spiSaler.setSelection(salerAdapter.getPositionById(saleUserId + ""));
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
	    }); 
	    task.execute();
	}
	
	private void initDeliveryDate() {
		txtDeliveryDate = (TextView) findViewById(R.id.deliveryDate);
		txtDeliveryDate.setText(deliveryDate);
		txtDeliveryDate.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View source) {
				// deliveryDate must split on "-" into at least three integers. The month is
				// lowered by one because the picker counts months from 0, so a stored month 3
				// opens the picker at index 2.
				int year = Integer.parseInt(deliveryDate.split("-")[0]);
				int month = Integer.parseInt(deliveryDate.split("-")[1])-1;
				int day = Integer.parseInt(deliveryDate.split("-")[2]);
				Dialog dateDialog = new DatePickerDialog(SalesEditActivity.this,  
					    new DatePickerDialog.OnDateSetListener() {  
					        @Override  
					        public void onDateSet(DatePicker dp, int year,
					                int month, int dayOfMonth) {  
								// The picker's 0-based month is raised by one again, giving the
								// same unpadded form that the parser above expects.
								String str = year + "-" + (month + 1) + "-" + dayOfMonth;
								txtDeliveryDate.setText(str);
								deliveryDate = str;
					        }
					    },  
					    year, month, day);  
				dateDialog.setTitle("请选择日期"); 
				dateDialog.show(); 
			}
		});
	}
	
	private void initAddGoods() {
		btnAddGoods = (Button) findViewById(R.id.btnAdd);
		btnAddGoods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
	           	// A new dialog is built on each tap. Its callback appends one row, triggers the
	           	// totals observer through notifyDataSetChanged, and closes the dialog.
	           	goodsDialog = new SalesGoodsEditDialog(SalesEditActivity.this, new GoodsItemCallBack() {
	                @Override
	                public void OnClick(String goods, int goodsId, String colorCode, String unit,
	                		int qty, Double price, Double amount) {
	                	EditGoodsModel model = new EditGoodsModel();
	                	model.setGoods(goods);
	                	model.setGoodsId(goodsId);
	                	model.setColorCode(colorCode);
	                	model.setUnit(unit);
	                	// The whole-number qty is widened to a Double through its string form; for
	                	// example, 4 becomes 4.0.
	                	model.setQty(Double.parseDouble(qty + ""));
	                	model.setPrice(price);
	                	model.setAmount(amount);
	                	
	                	adapter.addItem(model);
	                	adapter.notifyDataSetChanged();
	                	
	                	goodsDialog.dismiss();
	                }
	            });
	           	goodsDialog.show();
			}
		});
	}
	
	private void initGoods() {
		listView = (ListView) findViewById(R.id.list_goods);
		
		// The header uses the same row layout as the footer and gets column titles.
		LinearLayout headerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listhead_salesedit_goods, null);
		TextView oper = (TextView)headerView.findViewById(R.id.operItem);
		TextView name = (TextView)headerView.findViewById(R.id.nameItem);
		TextView colorCode = (TextView)headerView.findViewById(R.id.colorCodeItem);
		TextView unit = (TextView)headerView.findViewById(R.id.unitItem);
		TextView qty = (TextView)headerView.findViewById(R.id.qtyItem);
		TextView price = (TextView)headerView.findViewById(R.id.priceItem);
		TextView amount = (TextView)headerView.findViewById(R.id.amountItem);
		
		name.setText("商品"); 
		colorCode.setText("色号");
		unit.setText("单位");
		qty.setText("数量");
		price.setText("单价");
		amount.setText("金额");
		
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int w = DensityUtil.px2dip(SalesEditActivity.this, width);
		// The goods column gets the screen width in dp minus the fixed columns of 25, 30, 30, 40,
		// 50 and 60 dp, which add up to 235. On a 360 dp screen it gets 125 dp.
		int goodsW = w-25-30-30-40-50-60;
		
		oper.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 25f));
		name.setWidth(DensityUtil.dip2px(SalesEditActivity.this, goodsW));
		colorCode.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 30f));
		unit.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 30f));
		qty.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 40f));
		price.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 50f));
		amount.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 60f));
		
		headerView.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(headerView);
		
		// The footer reuses the header layout; its qty, price and amount cells become the total
		// labels that the observer updates.
		LinearLayout footerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listhead_salesedit_goods, null);
		TextView footerOper = (TextView)footerView.findViewById(R.id.operItem);
		TextView footerName = (TextView)footerView.findViewById(R.id.nameItem);
		TextView footerColorCode = (TextView)footerView.findViewById(R.id.colorCodeItem);
		TextView footerUnit = (TextView)footerView.findViewById(R.id.unitItem);
		txtTotalQty = (TextView)footerView.findViewById(R.id.qtyItem);
		txtTotalPrice = (TextView)footerView.findViewById(R.id.priceItem);
		txtTotalAmount = (TextView)footerView.findViewById(R.id.amountItem);
		
		footerName.setText("合计："); 
		footerColorCode.setText("");
		footerUnit.setText("");
		txtTotalQty.setText("0");
		txtTotalPrice.setText("0.0");
		txtTotalAmount.setText("0.0");
		
		footerOper.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 25f));
		footerName.setWidth(DensityUtil.dip2px(SalesEditActivity.this, goodsW));
		footerColorCode.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 30f));
		footerUnit.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 30f));
		txtTotalQty.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 40f));
		txtTotalPrice.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 50f));
		txtTotalAmount.setWidth(DensityUtil.dip2px(SalesEditActivity.this, 60f));
		
		listView.addFooterView(footerView);
		
		List<EditGoodsModel> list = new ArrayList<EditGoodsModel>();
	    adapter = new SalesEditGoodsAdapter(this,list);
	    listView.setAdapter(adapter);
	    
	    // measure(0, 0) uses an unspecified spec and so gives the natural height. Both heights are
	    // read from headerView, which shares the footer's layout.
	    headerView.measure(0, 0);
	    int headerHeight = headerView.getMeasuredHeight();// 计算满足宽度所需高度
	    
	    footerView.measure(0, 0);
	    int footerHeight = headerView.getMeasuredHeight();// 计算满足宽度所需高度
	    
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// On every change, sums quantity, unit price and amount over all rows. For
				// example, rows (2, 10.0, 20.0) and (1, 5.0, 5.0) show 3.0, 15.0 and 25.0.
				Double totalQty=0.0;
				Double totalPrice=0.0;
				Double totalAmount=0.0;
				for (EditGoodsModel m : adapter.items) {
					totalQty+=m.getQty();
					totalPrice+=m.getPrice();
					totalAmount+=m.getAmount();
				}
				txtTotalQty.setText(totalQty + "");
				txtTotalPrice.setText(totalPrice.toString());
				txtTotalAmount.setText(totalAmount.toString());
				
				// The amount sum becomes subTotal before CalcTotal reads it.
				subTotal = totalAmount;
				
				CalcTotal();
				
				// Sizes the list to its full content height. This is the header and footer
				// heights, plus each row measured unconstrained, plus one divider between each
				// pair of neighbours, header and footer included; for example, 3 rows add 4
				// dividers.
				int totalHeight = headerHeight+footerHeight;
			    for (int i = 0; i < adapter.getCount(); i++) {
			        // Each row is inflated afresh just for measuring, so every change builds all
			        // rows once more.
			        View listItem = adapter.getView(i, null, listView);
			        listItem.measure(0, 0);
			        totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
			    }
	
		        ViewGroup.LayoutParams params = listView.getLayoutParams();
		        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() + 1));
	
		        listView.setLayoutParams(params);				
			}
		});
	}
	
	private void initGoodsFooter() {
		
	}
	
	/**
	 * Sets total to subTotal minus the discount and copies it into verify. For example, a subTotal
	 * of 120.0 and a discount of 20 give a total of 100.0 and a verify of 100.0. An empty discount,
	 * or a lone ".", counts as 0.0. While initing is set, the call only clears the flag, so exactly
	 * one call is skipped.
	 */
	private void CalcTotal() {
		Log.i("qqq", "CalcTotal");
		
		if (initing) {
			initing = false;
		}
		else {
			// Appendfee plays no part here. A discount larger than subTotal gives a negative
			// total; for example, 50.0 less 80 is -30.0.
			String discountStr = txtDiscount.getText().toString();
			if (discountStr.equals("") || discountStr.equals(".")) {
				discountStr="0.0";
			}
			discount = Double.parseDouble(discountStr);
			total = subTotal-discount;
			verify = total;
			
			// Neither field has a watcher, so writing them triggers no further call.
			txtTotal.setText(total.toString());
			txtVerify.setText(verify.toString());
		}
	}
	
	private void initSave() {
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast") 
			@Override
			public void onClick(View view) {
				// Empty number fields, or a lone ".", are saved as 0.
				String discountStr = txtDiscount.getText().toString();
				if (discountStr.equals("") || discountStr.equals(".")) {
					discountStr = "0";
				}
				discount = Double.parseDouble(discountStr);
				
				// Total and verify are taken as typed, so a hand edit made after CalcTotal is what
				// gets posted.
				String totalStr = txtTotal.getText().toString();
				if (totalStr.equals("") || totalStr.equals(".")) {
					totalStr = "0";
				}
				total = Double.parseDouble(totalStr);
				
				String verifyStr = txtVerify.getText().toString();
				if (verifyStr.equals("") || verifyStr.equals(".")) {
					verifyStr = "0";
				}
				verify = Double.parseDouble(verifyStr);
				
				String appendfeeStr = txtAppendfee.getText().toString();
				if (appendfeeStr.equals("") || appendfeeStr.equals(".")) {
					appendfeeStr = "0";
				}
				appendfee = Double.parseDouble(appendfeeStr);
				
				// The contact fields are read on every tap, so edits made after picking a customer
				// are posted as well.
				linkman = txtLinkman.getText().toString();
				phone = txtPhone.getText().toString();
				fax = txtFax.getText().toString();
				address = txtAddress.getText().toString();
				
				// Validation depends on the kind. Kind 1 needs linkman and phone typed in, and
				// kinds above 1 need a picked customer (customerId neither null nor 0). Every
				// order needs at least one goods row.
				if (kindId == 1 && (linkman.equals("") || phone.equals(""))) {
					toast.setText("请输入客户信息"); 
		        	toast.show(); 
				}
				else if (kindId > 1 && (customerId == null || customerId == 0)) {
					toast.setText("请选择客户"); 
		        	toast.show(); 
				}
				else if (adapter.getCount() == 0){
					toast.setText("请添加商品"); 
		        	toast.show(); 
				}
				else {
					try {
						// A failure while building the body ends in the catch below, and nothing
						// is sent.
						postData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void postData() throws JSONException {
		// Each row sends goods id, color code, quantity, price and amount; the goods name and unit
		// are not sent.
		JSONArray goods = new JSONArray();
		for(int i=0; i<adapter.getCount();i++){
			EditGoodsModel model = adapter.getItem(i);
			JSONObject jData = new JSONObject();
			jData.put("GoodsId", model.getGoodsId());
			jData.put("ColorCode", model.getColorCode());
			jData.put("Quantity", model.getQty());
			jData.put("Price", model.getPrice());
			jData.put("Amount", model.getAmount());
			goods.put(jData);
		}
		
		// Delivery date is read from the label, which every path here sets together with the
		// deliveryDate field.
		String deliveryDate = txtDeliveryDate.getText().toString();
		
		JSONObject param = new JSONObject();
		param.put("SalesOrderId", salesOrderId);
		param.put("CustomerKindId", kindId);
		// customerId is null for kind 1 and 0 after the picker is cleared.
		param.put("CustomerId", customerId);
		param.put("CustomerName", customerName);
		param.put("CustomerLinkman", linkman);
		param.put("CustomerPhone", phone);
		param.put("CustomerFax", fax); 
		param.put("CustomerAddress", address); 
		param.put("Date", date);
		param.put("DeliveryDate", deliveryDate); 
		param.put("Discount", discount);
		param.put("total", total);
		param.put("Verify", verify);
		param.put("Appendfee", appendfee);
		param.put("AppendfeeFrom", appendfeeFrom);
		param.put("SaleUserId", saleUserId);
		param.put("Goods", goods);
		
		HttpPostAsyncTask task = new HttpPostAsyncTask(SalesEditActivity.this, "Outstorage/SalesOrderEdit", param, new HttpCallBack() {  
	        public void execute(JsonModel result) throws JSONException {
				if (result.status == 200) {
					Intent intent = new Intent();
					SalesModel model = new SalesModel();
					model.setSalesOrderId(result.data.getInt("SalesOrderId"));
					model.setNumber(result.data.getString("Number"));
					model.setDate(result.data.getString("Date"));
					model.setDeliveryDate(result.data.getString("DeliveryDate"));
					model.setStorageState(result.data.getString("StorageState"));
					model.setUserName(result.data.getString("UserName"));
					// On a first save the new id is kept, so later taps update this order, and
					// IsAdd "1" marks the broadcast order as new.
					if (salesOrderId == 0) {
						salesOrderId = model.getSalesOrderId();
						intent.putExtra("IsAdd", "1");
					}
					intent.putExtra("SalesModel", model);
					// The summary is broadcast under action.refreshSales, and the screen stays
					// open for further edits.
					intent.setAction("action.refreshSales");   
					sendBroadcast(intent);


					toast.setText("保存成功"); 
		        	toast.show(); 
				} 
				else {
					toast.setText(result.msg); 
		        	toast.show(); 
				}
	        } 
	    }); 
		task.setMsg("正在保存...");
	    task.execute();
	}
}
