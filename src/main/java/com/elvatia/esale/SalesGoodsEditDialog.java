/*
 * Lets the user pick goods through an autocomplete box, choose a color code from stock loaded from
 * the server, and enter quantity, price and amount, then passes the filled line to a
 * GoodsItemCallBack. Picking goods records it through selectGoods and, for goods that are not
 * virtual, starts a GET whose reply fills the color-code spinner. The spinner listener and the
 * clear-text callback keep colorCode and GoodsId current. A text watcher on quantity and price
 * keeps the amount in step, and the Add button checks these shared fields in order before firing
 * the callback.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.GoodsItemCallBack;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesGoodsEditDialog extends Dialog {

	/**
	 * Size in dp; the constructor scales it by screen density, so at density 2.0 the dialog is 600
	 * by 560 pixels.
	 */
	private static int default_width = 300; 
	private static int default_height = 280; 
	Toast toast;
	
	/**
	 * Sets the content view here rather than in onCreate, then sizes the window by multiplying the
	 * dp arguments by the display density and truncating to int, e.g. 300 dp at density 1.5 gives
	 * 450 px.
	 */
	public SalesGoodsEditDialog(BaseActivity context, int width, int height) {
		super(context, R.style.Theme_dialog);
		setContentView(R.layout.dialog_salesgoodsedit);
		this.context =context;
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		
		float density = getDensity(context);
		params.width = (int) (width * density); 
		params.height = (int) (height * density); 
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
		
	}
	
	/**
	 * Only this constructor sets itemCallBack, so a dialog built with the other one does nothing
	 * on Add.
	 */
	public SalesGoodsEditDialog(BaseActivity context, GoodsItemCallBack itemCallBack) {
		this(context, default_width, default_height);
		this.itemCallBack = itemCallBack;
	}
	
	private float getDensity(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.density;
	}
	
	/**
	 * Zero means no goods chosen: Add refuses to go on, and a color-code reply arriving while it
	 * is zero is dropped.
	 */
	private int GoodsId = 0;
	private String Goods;
	BaseActivity context;
	private String Unit;
	private GoodsItemCallBack itemCallBack;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toast = Toast.makeText(getContext(), "",Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		spiColorCode = (Spinner)findViewById(R.id.spiColorCode);
		colorCodeAdapter = new SpinnerAdapter(context, new ArrayList<HashMap<String, Object>>());
		
		spiColorCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter)parent.getAdapter();
				// Picking the blank first entry sets colorCode to an empty string, which Add
				// treats as no color code chosen.
				colorCode = adapter.getItem(position).get("Id").toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
	    autoComplete = (GoodsAutoComplete) findViewById(R.id.autoCompleteTextView1);
	    autoComplete.setClickCallBack(new AdapterClickCallBack() {
				public void OnClick(HashMap<String, Object> map) {
					// Captured as final so the reply handler below can compare it with the latest
					// selection held in GoodsId.
					final int goodsId = Integer.parseInt(map.get("GoodsId").toString());
					if (goodsId>0){
						isVirtual = Boolean.parseBoolean(map.get("IsVirtual").toString());
						// Resets the previous goods' color code and options before new ones
						// arrive, so Add cannot send a stale code.
						colorCode= "";
						colorCodeAdapter.clear();
						// virtual goods have no color codes to load
						if (!isVirtual){
							new HttpGetAsyncTask(context ,"Outstorage/ColorCodeAutoData?goodsId=" + goodsId,new HttpCallBack(){
								public void execute(JsonModel result) throws JSONException {
									// A reply for goods picked before the current one is dropped,
									// and the options hold the newest reply alone.
									if (goodsId != GoodsId) return;
									colorCodeAdapter.clear();
									// A blank entry leads the list so no code is preselected; each
									// further entry shows the code, the stock quantity cut to a
									// whole number and the unit, e.g. code C01, quantity 12.7,
									// unit m gives "C01 12m".
									HashMap<String,Object> defaultmap = new HashMap<String,Object>();
				                    defaultmap.put("Id", "");
				                    defaultmap.put("Name", "");
				                    colorCodeAdapter.addItem(defaultmap);
									for (int i=0; i< result.list.length(); i++) {
										JSONObject jobj = result.list.getJSONObject(i);
										String colorCode = jobj.getString("ColorCode");
										String unit = jobj.getString("Unit");
										Double qty = jobj.getDouble("Quantity");
										HashMap<String,Object> map = new HashMap<String,Object>();
					                    map.put("Id", colorCode);
					                    map.put("Name", colorCode + " " + qty.intValue() + unit);
					                    colorCodeAdapter.addItem(map);
									}
									spiColorCode.setAdapter(colorCodeAdapter);
								}
							}).execute();
						}
						
						String goods = map.get("Goods").toString();
						String unit = map.get("Unit").toString();
						// Runs for virtual goods too, so every picked item with a positive id
						// becomes the current selection.
						selectGoods(goods, goodsId, unit);
					}
				}
			});
	    autoComplete.setClearTextCallBack(new AdapterClickCallBack() {
			public void OnClick(HashMap<String, Object> map) {
				// Clearing the text drops the selection, so Add reports no goods and a pending
				// color-code reply for the old goods is ignored.
				GoodsId = 0;
			}
		});

		final EditText txtQty = (EditText) findViewById(R.id.qty);
	    final EditText txtPrice = (EditText) findViewById(R.id.price);
	    final EditText txtAmount = (EditText) findViewById(R.id.amount);
	    // One watcher is shared by the quantity and price fields, so editing either recomputes the
	    // amount from both.
	    calcTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String qtyStr = txtQty.getText().toString();
				String priceStr = txtPrice.getText().toString();
				// Amount updates only when both fields hold numbers (a lone "." is none yet);
				// otherwise it keeps its last value. E.g. 3 × 2.5 gives "7.5", and 2 × 3 gives
				// "6.0".
				if (!qtyStr.equals("") && !priceStr.equals("") && !priceStr.equals(".")){
					Double qty = Double.parseDouble(qtyStr);
					Double price = Double.parseDouble(priceStr);
					Double amount = qty * price;
					txtAmount.setText(amount.toString());
				}
			}	
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}			
		};
	    txtQty.addTextChangedListener(calcTextWatcher);
	    txtPrice.addTextChangedListener(calcTextWatcher);
	    
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View v) {
				// Without a callback the click does nothing; checks run goods, color code (skipped
				// for virtual goods), quantity, price, amount, and the first failure shows its
				// message and stops.
				if (itemCallBack != null){
					int qty=0;
					Double price=0.00;
					Double amount=0.00;
					if (GoodsId == 0){
						toast.setText("请选择商品");
						toast.show();
						return;
					}
					if (!isVirtual && colorCode.equals("")){
						toast.setText("请选择色号");
						toast.show();
						return;
					}
					EditText txtQty = (EditText) findViewById(R.id.qty);
					String qtyStr = txtQty.getText().toString();
					if (qtyStr.equals("")) {
						toast.setText("请输入数量");
						toast.show();
						return;
					}
					// Quantity is parsed as an int, while price and amount are doubles.
					qty = Integer.parseInt(qtyStr);
				    EditText txtPrice = (EditText) findViewById(R.id.price);
				    String priceStr = txtPrice.getText().toString();
				    if (priceStr.equals("") || priceStr.equals(".")) {
				    	toast.setText("请输入单价");
				    	toast.show();
						return;
					}
				    price = Double.parseDouble(priceStr);
				    EditText txtAmount = (EditText) findViewById(R.id.amount);
				    String amountStr = txtAmount.getText().toString();
				    // The amount is read from its own field rather than recomputed, so a value
				    // typed over the computed product is what gets sent.
				    if (amountStr.equals("") || amountStr.equals(".")) {
				    	toast.setText("请输入金额");
				    	toast.show();
						return;
					}
				    amount = Double.parseDouble(amountStr);
				    
					// Nothing here dismisses the dialog after the callback.
					itemCallBack.OnClick(
							Goods,
							GoodsId, 
							colorCode,
							Unit,
							qty,
							price,
							amount
							);
				}
			}
		});
	}
	
	/**
	 * Stores the chosen goods in the fields that Add and the color-code reply read, shows its name
	 * and unit, and moves focus to the quantity field.
	 */
	void selectGoods(String goods, int goodsId, String unit){
		Goods = goods;
		GoodsId = goodsId;
		Unit = unit;
		  
	    Log.i("Selected", goods + " " + unit);
		autoComplete.setShowText(goods);
		TextView unitText = (TextView)findViewById(R.id.unit);
		unitText.setText(unit);
		EditText txtQty = (EditText) findViewById(R.id.qty);
		txtQty.setFocusable(true);  
		txtQty.setFocusableInTouchMode(true);  
		txtQty.requestFocus();  
		txtQty.requestFocusFromTouch();
	}
	
	public GoodsAutoComplete autoComplete;
	Spinner spiColorCode;
	SpinnerAdapter colorCodeAdapter;
	TextWatcher calcTextWatcher;
	/**
	 * Empty after each goods pick until a spinner entry with a code is chosen.
	 */
	private String colorCode;
	private boolean isVirtual;
}
