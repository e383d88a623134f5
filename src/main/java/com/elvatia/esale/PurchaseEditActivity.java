/*
 * Edits one purchase order: it starts a blank order dated today, or, when started with a
 * purchaseOrderId extra, loads that order from Instorage/GetPurchaseOrder and fills the goods
 * list. Goods rows come from PurchaseGoodsEditDialog through a GoodsItemCallBack and go into
 * PurchaseEditGoodsAdapter. The adapter's observer re-sums quantity, unit price and amount into
 * the footer and passes the amount sum to the editable total through CalcTotal. Saving posts the
 * rows, dates and total to Instorage/PurchaseOrderEdit and broadcasts the returned order. Views
 * are looked up in onCreate before any request starts, so the callbacks and the observer can write
 * to them.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.PurchaseEditGoodsAdapter;
import com.elvatia.esale.model.EditGoodsModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.PurchaseModel;
import com.elvatia.esale.util.DensityUtil;
import com.elvatia.esale.util.GoodsItemCallBack;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseEditActivity extends BaseActivity {
	/**
	 * 0 marks an order not yet saved; after the first successful save it holds the server's id, so
	 * later saves edit that same order.
	 */
	private int purchaseOrderId = 0;
	/**
	 * Order date, set to today for a new order and taken from the server when loading; it is
	 * posted unchanged on save.
	 */
	private String date;
	private String deliveryDate;
	private Double total;
	
	private TextView txtDeliveryDate;
	private Button btnAddGoods;
	private Button btnSave;
	private ListView listView;
	private PurchaseEditGoodsAdapter adapter;
	private TextView txtTotalAmount;
	private TextView txtTotalQty;
	private TextView txtTotalPrice;
	private PurchaseGoodsEditDialog goodsDialog;
	private Toast toast;
	private Boolean editable;
	/**
	 * Sum of row amounts from the last observer pass; CalcTotal copies it into the total field.
	 */
	private Double subTotal = 0.00;
	/**
	 * True while a loaded order is being shown, so the next CalcTotal call keeps the server's
	 * Total rather than the row sum.
	 */
	private Boolean initing = false;
	private EditText txtTotal;
	/**
	 * Server flag; when true the order is shown read-only.
	 */
	private Boolean valided;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchaseedit);
		actionBar.setTitle("购货单");

		toast = Toast.makeText(PurchaseEditActivity.this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	
		editable = true;
		
		Calendar c = Calendar.getInstance();
		int yearOfNow = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded, and the
		// date picker handler splits this string on '-'.
		int monthOfNow = c.get(Calendar.MONTH) + 1;
		int dayOfNow = c.get(Calendar.DAY_OF_MONTH);
		String now = yearOfNow + "-" + monthOfNow + "-" + dayOfNow;
		date = now;
		deliveryDate = date;
		
		initDeliveryDate();
		initAddGoods();
		initGoods();
		initGoodsFooter();
		
		// Looked up before any request or observer callback can reach CalcTotal, which writes to
		// this field.
		txtTotal = (EditText) findViewById(R.id.total);
		
		initSave();
		
		Intent intent = getIntent();
		if(intent.hasExtra("purchaseOrderId")){
			// The id arrives as a string extra and is parsed here, so a non-numeric value throws.
			purchaseOrderId = Integer.parseInt(intent.getStringExtra("purchaseOrderId"));
			
			String requestUrl = "Instorage/GetPurchaseOrder/" + purchaseOrderId;
			HttpGetAsyncTask task = new HttpGetAsyncTask(PurchaseEditActivity.this, requestUrl, new HttpCallBack() {
				@SuppressLint("ShowToast") 
				@Override
				public void execute(JsonModel result) {
					if(result.status == 200){
						try {
							// Set before rows are added so the next change notification does not
							// overwrite the server's Total with the row sum.
							initing = true;
							
							purchaseOrderId = result.data.getInt("PurchaseOrderId");
							total = result.data.getDouble("Total");
							date = result.data.getString("Date");
							deliveryDate = result.data.getString("DeliveryDate");
							valided = result.data.getBoolean("Valided");
							txtDeliveryDate.setText(deliveryDate);
							
							JSONArray goods = result.data.getJSONArray("Goods");
							for (int i = 0; i < goods.length(); i++) {
								JSONObject jobj = goods.getJSONObject(i);
								
								EditGoodsModel model = new EditGoodsModel();
								model.setGoods(jobj.getString("Goods"));
								model.setGoodsId(jobj.getInt("GoodsId"));
								model.setColorCode(jobj.getString("ColorCode"));
								model.setUnit(jobj.getString("Unit"));
								// Quantity is read as an int and widened to the Double the model
								// stores.
								model.setQty((double) jobj.getInt("Quantity"));
								model.setPrice(jobj.getDouble("Price"));
								model.setAmount(jobj.getDouble("Amount"));
								
								adapter.addItem(model);
							}
							adapter.notifyDataSetChanged();
							
							// Shows the server total; the field stays editable, and whatever it
							// holds at save time is what gets posted.
							txtTotal.setText(total.toString());
							
							txtTotal.setFocusable(true);
							txtTotal.setFocusableInTouchMode(true);
							txtTotal.requestFocus();
							txtTotal.requestFocusFromTouch();
							
							// A validated order loses its editing controls only after its data is
							// shown.
							if(valided){
								disableEdit();
							}
						} catch (JSONException e) {
							// A missing or mistyped field stops filling at that point; rows
							// already added stay in the list.
							e.printStackTrace();
						}
						
						
					}else{
						toast.setText(result.msg);
						toast.show();
					}
				}
			});
			task.execute();
		}
	}
	
	/**
	 * Removes every editing path: the date click, the add button, row editing inside the adapter
	 * and the save button.
	 */
	private void disableEdit(){
		editable = false;
		txtDeliveryDate.setOnClickListener(null);
		btnAddGoods.setVisibility(View.GONE);
		adapter.disableEdit();
		btnSave.setVisibility(View.GONE);
	}
	
	private void initDeliveryDate(){
		txtDeliveryDate=(TextView)findViewById(R.id.deliveryDate);
		txtDeliveryDate.setText(deliveryDate);
		
		txtDeliveryDate.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View source) {
                // Reads the current delivery date as three dash-separated integers; the month is
                // made zero-based for DatePickerDialog and turned back with +1 in onDateSet.
                int year = Integer.parseInt(deliveryDate.split("-")[0]);
                int month = Integer.parseInt(deliveryDate.split("-")[1]) - 1;
                int day = Integer.parseInt(deliveryDate.split("-")[2]);
                //定义显示日期时间的对话框
                Dialog dateDialog = new DatePickerDialog(PurchaseEditActivity.this , new DatePickerDialog.OnDateSetListener() {
                             
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        String dateStr = year + "-" + (month + 1) + "-" + dayOfMonth;
                        txtDeliveryDate.setText(dateStr);
                        deliveryDate = dateStr;
                    }
                    
                }, year, month, day);
                dateDialog.setTitle("请选择日期");
                dateDialog.show();
            }
        });
	}
	
	private void initAddGoods(){
		btnAddGoods=(Button)findViewById(R.id.btnAdd);
		
		btnAddGoods.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// A new dialog is built on each click, so no earlier selection or input carries
				// over.
				goodsDialog = new PurchaseGoodsEditDialog(
						PurchaseEditActivity.this, new GoodsItemCallBack() {
							@Override
							public void OnClick(final String goods, final int goodsId,
									final String colorCode, final String unit, final int qty,
									final Double price, final Double amount) {
								EditGoodsModel model = new EditGoodsModel();
								model.setGoods(goods);
								model.setGoodsId(goodsId);
								model.setColorCode(colorCode);
								model.setUnit(unit);
								// The dialog gives an int quantity, which is turned into the
								// Double the model holds.
								model.setQty(Double.parseDouble(qty + ""));
								model.setPrice(price);
								model.setAmount(amount);

								adapter.addItem(model);
								adapter.notifyDataSetChanged();
								
								// notifyDataSetChanged has already run the observer synchronously,
								// so subTotal holds the new row sum when this copies it into the
								// total field.
								CalcTotal();
								
								goodsDialog.dismiss();
							}
				});
				goodsDialog.show();
			}
			
		});
	}
	
	/**
	 * Keeps the total field in step with the row amounts. The first call after a load only clears
	 * initing, so a server Total that differs from the row sum stays visible; every later call
	 * replaces the field with subTotal, including a value typed by hand.
	 */
	private void CalcTotal(){
		Log.i("qqq", "CalcTotal");
		if(initing){
			initing = false;
		}else{
			total = subTotal;
			txtTotal.setText(total.toString());
		}
	}

	private void initGoods(){
		listView=(ListView)findViewById(R.id.list_goods);
		
		//read header view
		LinearLayout headerView = (LinearLayout)LayoutInflater.from(PurchaseEditActivity.this).inflate(R.layout.listhead_purchaseedit_goods, null);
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
		
		// Column widths are fixed in dp and the name column takes the rest: the fixed columns use
		// 235dp, so a 360dp-wide screen leaves 125dp for the name.
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int w = DensityUtil.px2dip(PurchaseEditActivity.this, width);
		int goodsW = w - 25 - 30 - 30 - 40 - 50 - 60;
		oper.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 25));
		name.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, goodsW));
		colorCode.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 30));
		unit.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 30));
		qty.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 40));
		price.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 50));
		amount.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 60));
		
		headerView.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(headerView);
		
		List<EditGoodsModel> list=new ArrayList<EditGoodsModel>();
		// editable is always true here; read-only mode is applied later through
		// adapter.disableEdit().
		adapter=new PurchaseEditGoodsAdapter(PurchaseEditActivity.this,list, editable);
		listView.setAdapter(adapter);
		
		adapter.registerDataSetObserver(new DataSetObserver(){

			@Override
			public void onChanged() {
				// Recomputed from the full item list on every change, so both added rows and edits
				// made inside the adapter reach the footer. The price column is a plain sum of
				// unit prices.
				int totalQty = 0;
				Double totalPrice = 0.00;
				Double totalAmount = 0.00;
				for (EditGoodsModel m : adapter.items) {
					// The compound assignment narrows the Double quantity back to int.
					totalQty += m.getQty();
					totalPrice += m.getPrice();
					totalAmount += m.getAmount();
				}
				txtTotalQty.setText(totalQty + "");
				txtTotalPrice.setText(totalPrice.toString());
				txtTotalAmount.setText(totalAmount.toString());
				
				// Hands the amount sum to CalcTotal, which decides whether it replaces the total.
				subTotal = totalAmount;
				CalcTotal();
			}
		});
	}

	private void initGoodsFooter(){
		//read footer view
		LinearLayout footerView = (LinearLayout)LayoutInflater.from(PurchaseEditActivity.this).inflate(R.layout.listhead_purchaseedit_goods, null);
		TextView oper = (TextView)footerView.findViewById(R.id.operItem);
		TextView name = (TextView)footerView.findViewById(R.id.nameItem);
		TextView unit = (TextView)footerView.findViewById(R.id.unitItem);
		txtTotalQty = (TextView)footerView.findViewById(R.id.qtyItem);
		txtTotalPrice = (TextView)footerView.findViewById(R.id.priceItem);
		txtTotalAmount = (TextView)footerView.findViewById(R.id.amountItem);
		
		name.setText("合计：");
		unit.setText("");
		txtTotalQty.setText("0");
		txtTotalPrice.setText("0.0");
		txtTotalAmount.setText("0.0");
		
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int w = DensityUtil.px2dip(PurchaseEditActivity.this, width);
		// No colour-code cell is sized here, so the name cell also takes those 30dp: a 360dp
		// screen gives it 155dp against the header's 125dp.
		int goodsW = w - 25 - 30 - 40 - 50 - 60;
		oper.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 25));
		name.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, goodsW));
		unit.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 30));
		txtTotalQty.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 40));
		txtTotalPrice.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 50));
		txtTotalAmount.setWidth(DensityUtil.dip2px(PurchaseEditActivity.this, 60));
		
		
		listView.addFooterView(footerView);
	}
	
	private void initSave(){
		btnSave=(Button)findViewById(R.id.btnSave);
		
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// An order with no goods rows is never posted.
				if(adapter.getCount() == 0){
					toast.setText("请添加商品");
					toast.show();
				}else{
					try { 
						postData();
						
					} catch(JSONException e) {
						e.printStackTrace();
					} catch(NumberFormatException e) {
						// An empty total, or one that is no number, is asked for again.
						toast.setText("请输入金额");
						toast.show();
					}
				}
			}
			
		});
	}
	
	/**
	 * Builds the request from the adapter rows, the delivery date shown in the text view and the
	 * parsed total; nothing is sent if parsing fails. The reply's order fields are broadcast as a
	 * PurchaseModel under action.refreshPurchase, with IsAdd set to 1 only when this save created
	 * the order.
	 */
	private void postData() throws JSONException{
		JSONArray goods = new JSONArray();
		for (int i = 0; i < adapter.getCount(); i++) {
			EditGoodsModel model = adapter.getItem(i);
			
			JSONObject jData = new JSONObject();
			jData.put("GoodsId", model.getGoodsId());
			jData.put("ColorCode", model.getColorCode());
			jData.put("Quantity", model.getQty());
			jData.put("Price", model.getPrice());
			jData.put("Amount", model.getAmount());
			
			goods.put(jData);
		}
		
		// Taken from the view, which onDateSet and the loader keep equal to the deliveryDate
		// field.
		String deliveryDate = txtDeliveryDate.getText().toString();
		String totalStr = txtTotal.getText().toString();
		// The total field must hold a number. Double.parseDouble throws NumberFormatException,
		// which the save button answers with a prompt before anything is sent.
		total = Double.parseDouble(totalStr);
		
		JSONObject param = new JSONObject();
		// Still 0 for an unsaved order; the id in the reply replaces it below.
		param.put("PurchaseOrderId", purchaseOrderId);
		param.put("Date", date);
		param.put("DeliveryDate", deliveryDate);
		param.put("Total", total);
		param.put("Goods", goods);
		
		HttpPostAsyncTask task = new HttpPostAsyncTask(PurchaseEditActivity.this, "Instorage/PurchaseOrderEdit", param, new HttpCallBack() {
			@Override
			public void execute(JsonModel result) throws JSONException {
				// A 200 reply missing any of these fields throws JSONException out of this
				// callback before the broadcast is sent.
				if (result.status == 200) {
					Intent intent = new Intent();
					
					PurchaseModel model = new PurchaseModel();
					model.setPurchaseOrderId(result.data.getInt("PurchaseOrderId"));
					model.setNumber(result.data.getString("Number"));
					model.setDate(result.data.getString("Date"));
					model.setDeliveryDate(result.data.getString("DeliveryDate"));
					model.setStorageState(result.data.getString("StorageState"));
					model.setUserName(result.data.getString("UserName"));
					
					// Only the first save of a new order takes the id, so repeated saves post the
					// same order id.
					if(purchaseOrderId == 0){
						purchaseOrderId = model.getPurchaseOrderId();//new add
						intent.putExtra("IsAdd", "1");
					}
					
					intent.putExtra("PurchaseModel", model);
					intent.setAction("action.refreshPurchase");
					sendBroadcast(intent);
					
					toast.setText("保存成功");
					toast.show();
				}else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		// Message shown by the task while the post is running.
		task.setMsg("正在保存...");
		task.execute();
	}
}
