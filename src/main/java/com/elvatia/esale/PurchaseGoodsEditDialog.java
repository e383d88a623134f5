/*
 * A dialog that collects one goods row: the goods is picked through a GoodsAutoComplete, then
 * colour code, quantity, price and amount are typed in. A text watcher fills amount from quantity
 * × price. The add button checks the fields in order and hands a complete row to the
 * GoodsItemCallBack given at construction, and the caller decides when to dismiss. The window is
 * sized in dp scaled by the screen density.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.GoodsItemCallBack;

import java.util.HashMap;

public class PurchaseGoodsEditDialog extends Dialog {

	/**
	 * Sizes in dp for the callback constructor; 300 × 240 at density 2.0 gives a 600 × 480 pixel
	 * window.
	 */
	private static int default_width = 300; // 默认宽度
	private static int default_height = 240;// 默认高度
	TextWatcher calcTextWatcher;
	
	BaseActivity context;
	
	private String Goods;
	/**
	 * 0 means no goods is chosen; set by selectGoods and reset when the search text is cleared.
	 */
	private int GoodsId = 0;
	private String Unit;
	private GoodsItemCallBack itemCallBack;
	public GoodsAutoComplete autoComplete;
	Toast toast;

	/**
	 * Content is set here so the views exist once onCreate runs; width and height are dp and are
	 * turned into pixels with the display density.
	 */
	public PurchaseGoodsEditDialog(BaseActivity context, int width, int height) {
		super(context, R.style.Theme_dialog);
		setContentView(R.layout.dialog_purchasegoodsedit);
		
		this.context = context;
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		float density = getDensity(context);
		params.width = (int) (width * density);
		params.height = (int) (height * density);
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
	
	public PurchaseGoodsEditDialog(BaseActivity context, GoodsItemCallBack itemCallBack){
		this(context, default_width, default_height);
		this.itemCallBack = itemCallBack;
	}
	
	private float getDensity(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.density;
	}
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		autoComplete = (GoodsAutoComplete)findViewById(R.id.autoCompleteTextView1);
		autoComplete.setClickCallBack(new AdapterClickCallBack() {
			@Override
			public void OnClick(HashMap<String, Object> map) {
				// Only a positive GoodsId counts as a choice; any other entry leaves the current
				// selection as it was.
				int goodsId = Integer.parseInt(map.get("GoodsId").toString());
				if(goodsId > 0){
					String goods = map.get("Goods").toString();
					String unit = map.get("Unit").toString();
					selectGoods(goods, goodsId, unit);
				}
			}
		});
		autoComplete.setClearTextCallBack(new AdapterClickCallBack() {
			@Override
			public void OnClick(HashMap<String, Object> map) {
				GoodsId = 0;
			}
		});
		
		
		// calculate amount from quantity and price
		final EditText txtQty = (EditText) findViewById(R.id.qty);
		final EditText txtPrice = (EditText) findViewById(R.id.price);
		final EditText txtAmount = (EditText) findViewById(R.id.amount);
		
		// Refills amount as quantity × price whenever either changes and both are numbers, e.g.
		// 3 × 2.5 gives 7.5; a price of a lone "." waits for its digits. Amount itself is not
		// watched, so a typed amount stays until quantity or price changes.
		calcTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String qtyStr = txtQty.getText().toString();
				String priceStr = txtPrice.getText().toString();
				
				if(!qtyStr.equals("") && !priceStr.equals("") && !priceStr.equals(".")){
					Double qty = Double.parseDouble(qtyStr);
					Double price = Double.parseDouble(priceStr);
					Double amount = qty * price;
					txtAmount.setText(amount.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}
			
			@Override
			public void afterTextChanged(Editable arg0) {}
		};
		
		txtQty.addTextChangedListener(calcTextWatcher);
		txtPrice.addTextChangedListener(calcTextWatcher);
		
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View arg0) {
				// Without a callback the button does nothing. The checks run in a fixed order, and
				// the first one that fails shows its prompt and stops.
				if(itemCallBack != null){
					if(GoodsId == 0){
						toast.setText("请选择商品");
						toast.show();
					}else{
						EditText txtColorCode = (EditText) findViewById(R.id.colorCode);
						String colorCode = txtColorCode.getText().toString();
						if(colorCode.equals("")){
							toast.setText("请输入色号");
							toast.show();
						}else{
							EditText txtQty = (EditText) findViewById(R.id.qty);
							String qtyStr = txtQty.getText().toString();
							if(qtyStr.equals("")){
								toast.setText("请输入数量");
								toast.show();
							}else{
								// The row carries an integer quantity.
								int qty = Integer.parseInt(qtyStr);
								EditText txtPrice = (EditText) findViewById(R.id.price);
								String priceStr = txtPrice.getText().toString();
								if(priceStr.equals("") || priceStr.equals(".")){
									toast.setText("请输入单价");
									toast.show();
								}else{
									Double price = Double.parseDouble(priceStr);
									EditText txtAmount = (EditText) findViewById(R.id.amount);
									String amountStr = txtAmount.getText().toString();
									if(amountStr.equals("") || amountStr.equals(".")){
										toast.setText("请输入金额");
										toast.show();
									}else{
										Double amount = Double.parseDouble(amountStr);
										
										// The dialog stays open; closing it is left to the
										// callback.
										itemCallBack.OnClick(Goods, GoodsId, colorCode, Unit, qty, price, amount);
									}
								}
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Records the chosen goods, shows its name and unit, and moves focus to the quantity field for
	 * the next input.
	 */
	void selectGoods(String goods, int goodsId, String unit){
		Goods = goods;
		GoodsId = goodsId;
		Unit = unit;
		Log.i("Selected", goods + " " + unit);
		autoComplete.setShowText(goods);
		TextView unitText = (TextView) findViewById(R.id.unit);
		unitText.setText(unit);
		
		EditText txtQty = (EditText) findViewById(R.id.qty);
		txtQty.setFocusable(true);
		txtQty.setFocusableInTouchMode(true);
		txtQty.requestFocus();
		txtQty.requestFocusFromTouch();
		
	}
}
