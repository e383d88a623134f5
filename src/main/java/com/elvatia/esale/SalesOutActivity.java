/*
 * Shows one sales order's outbound goods with their storage spaces and saves the chosen spaces
 * back to the server. onCreate reads the order id, builds the list header and adapter, then
 * requests the order; the reply fills both the goods rows and the spaces list, which holds one
 * entry per goods, color code and space. Tapping a row hands that goods' entries to
 * StorageSpaceOutActivity through MyApp, and the returned list replaces them in spaces and in the
 * row's space text. Saving posts every entry in spaces, then broadcasts the new storage state and
 * closes.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesOutGoodsAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.DensityUtil;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesOutActivity extends Activity {
	
	/**
	 * Every space assignment for the order, each map keyed by goodsId, storageId, colorCode,
	 * spaceName and qty; rows match entries by goodsId and colorCode compared as strings, and this
	 * list is exactly what postData sends.
	 */
	List<HashMap<String,Object>> spaces;
	private TextView txtDeliveryDate;
	private ListView listView;
	private SalesOutGoodsAdapter adapter;
	private Button btnSave;
	private Toast toast;
	/**
	 * Stays 0 when the intent has no salesOrderId extra; a successful reply then overwrites it
	 * with the order's own id.
	 */
	private int salesOrderId = 0;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salesout);

		Window window = this.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        
        toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		Intent intent = getIntent();	
		if (intent.hasExtra("salesOrderId")){
			// The extra must be a string holding a whole number.
			this.salesOrderId = Integer.parseInt(intent.getStringExtra("salesOrderId"));
		}
		
		spaces = new ArrayList<HashMap<String,Object>>();
		txtDeliveryDate = (TextView)findViewById(R.id.deliveryDate);
		// initGoods must run before bindData because the reply handler adds rows to the adapter it
		// creates; initSaveBtn assigns btnSave, which the reply hides when the order is already
		// out.
		initGoods();
		bindData();
		initSaveBtn();
	}
	
	private void initGoods(){
		listView = (ListView)findViewById(R.id.list_goods);
		
		// The header reuses the row layout so its columns line up with the rows.
		LinearLayout headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_salesout_goods, null);
		TextView oper = (TextView) headerView.findViewById(R.id.operItem);
		TextView name = (TextView) headerView.findViewById(R.id.nameItem);
		TextView colorCode = (TextView) headerView.findViewById(R.id.colorCodeItem);
		TextView unit = (TextView) headerView.findViewById(R.id.unitItem);
		TextView qty = (TextView) headerView.findViewById(R.id.qtyItem);
		oper.setText("货位");
		name.setText("商品");
		colorCode.setText("色号");
		unit.setText("单位");
		qty.setText("数量");
		
		WindowManager wm = this.getWindowManager(); 
        int width = wm.getDefaultDisplay().getWidth();  
        // Widths are worked in dp: the screen width is turned into dp, 200 dp is subtracted, and
        // the rest goes to the goods name, e.g. a 360 dp screen leaves 160 dp.
        int w = DensityUtil.px2dip(this, width);
        // goods column takes the width left over by the fixed columns
        int goodsW = w - 70 - 30 - 30 - 40 - 30;
        
		oper.setWidth(DensityUtil.dip2px(this, 70f));
		name.setWidth(DensityUtil.dip2px(this, goodsW));
		colorCode.setWidth(DensityUtil.dip2px(this, 30f));
		unit.setWidth(DensityUtil.dip2px(this, 30f));
		qty.setWidth(DensityUtil.dip2px(this, 40f));
		headerView.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(headerView);
		
		
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		// A row tap passes the row's map; its goodsId and colorCode pick which space entries to
		// edit, and storageId and qty are forwarded with them.
		adapter = new SalesOutGoodsAdapter(this, list, new AdapterClickCallBack(){
			public void OnClick(HashMap<String, Object> map) {
				String goodsId = map.get("goodsId").toString();
				String storageId =  map.get("storageId").toString();
				String colorCode = map.get("colorCode").toString();
				String qty = map.get("qty").toString();
				spaceClickHandler(goodsId, storageId, colorCode, qty);
			}
		});
		listView.setAdapter(adapter);
	}
	
	private void bindData() {
		String requestUrl = "Outstorage/GetSalesOrderOut/" + salesOrderId;
		new HttpGetAsyncTask(this,requestUrl, new HttpCallBack() {
			@SuppressLint("ShowToast")
			public void execute(JsonModel result) {
				// Any other status shows the server message and leaves the list empty.
				if (result.status==200){
					try {
						salesOrderId = result.data.getInt("SalesOrderId");
						String deliveryDate = result.data.getString("DeliveryDate");
						txtDeliveryDate.setText(deliveryDate);
						boolean outed = result.data.getBoolean("Outed");
						// An order that is already out loses its save button, so the list can only
						// be viewed.
						if (outed){
							btnSave.setVisibility(View.GONE);
						}
						
						JSONArray jspaces = result.data.getJSONArray("Spaces");
						// Each space is stored once here; the goods loop below only reads the
						// array again to build display text.
						for (int j = 0; j < jspaces.length(); j++) { 
							JSONObject jspace = jspaces.getJSONObject(j);
							HashMap<String,Object> map = new HashMap<String,Object>();
							map.put("goodsId", jspace.get("GoodsId"));
							map.put("storageId", jspace.get("StorageId"));
							map.put("colorCode", jspace.get("ColorCode"));
							map.put("spaceName", jspace.get("SpaceName"));
							map.put("qty", jspace.get("Quantity"));
							spaces.add(map);
						}
						
						JSONArray goods = result.data.getJSONArray("Goods");
						for (int i = 0; i < goods.length(); i++) { 
							JSONObject jobj = goods.getJSONObject(i);
							int goodsId = jobj.getInt("GoodsId");
							String colorCode = jobj.getString("ColorCode");
							String space = "";
							// Joins the names of every space with the same goods id and color
							// code, e.g. A1 and B2 give "A1,B2," which the trim below makes
							// "A1,B2"; with no match the text stays empty.
							for (int j = 0; j < jspaces.length(); j++) { 
								JSONObject jspace = jspaces.getJSONObject(j);
								int sGoodsId = jspace.getInt("GoodsId");
								String sColorCode = jspace.getString("ColorCode");
								if (sGoodsId == goodsId && sColorCode.equals(colorCode)){
									space += jspace.getString("SpaceName") + ",";
								}
							}
							if (space.length() > 0){
								space = space.substring(0, space.length() - 1);
							}
							
							HashMap<String,Object> map = new HashMap<String,Object>();
							map.put("goodsId", goodsId);
							map.put("colorCode", colorCode);
							map.put("goods", jobj.getString("Goods"));
							map.put("storageId", jobj.get("StorageId"));
							map.put("unit", jobj.getString("Unit"));
							map.put("qty", jobj.getString("Quantity"));
							map.put("space", space);
							adapter.addItem(map);
						}
						
						// A JSON error stops filling partway, leaving the rows and spaces already
						// added.
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		}).execute();
	}
	
	private void initSaveBtn(){
		btnSave=(Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(
        	new View.OnClickListener() {
        		public void onClick(View v) {
					try {
						clickHandler();
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        	}
        );
	}
	
	/**
	 * Copies the matching entries into new maps so the next activity works on its own list; spaces
	 * changes only when a result comes back.
	 */
	private void spaceClickHandler(String goodsId, String storageId, String colorCode, String qty){
		Intent intent = new Intent(this, StorageSpaceOutActivity.class);
		intent.putExtra("goodsId", goodsId);
		intent.putExtra("storageId", storageId);
		intent.putExtra("colorCode", colorCode);
		intent.putExtra("qty", qty);
		
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		for (int i=0; i< spaces.size(); i++){
			HashMap<String,Object> map = spaces.get(i);
			if (map.get("goodsId").toString().equals(goodsId) && map.get("colorCode").toString().equals(colorCode)){
				HashMap<String,Object> newMap = new HashMap<String,Object>();
				newMap.put("storageId", map.get("storageId"));
				newMap.put("colorCode", map.get("colorCode"));
				newMap.put("spaceName", map.get("spaceName"));
				newMap.put("qty", map.get("qty"));
				newMap.put("goodsId", map.get("goodsId"));
				list.add(newMap);
			}
		}
		
		// the selected spaces are handed over through the application object
		MyApp.getInstance().setList(list);
		// Request code 1110 is what onActivityResult checks to apply the returned spaces.
		startActivityForResult(intent, 1110);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other code, or a result that is not OK, leaves spaces and the row untouched.
		if (requestCode==1110){
			if (resultCode==RESULT_OK){
				String goodsId = data.getStringExtra("goodsId");
				String colorCode = data.getStringExtra("colorCode");
				// Removes every old entry for this goods and color code; stepping i back keeps the
				// element that shifts into slot i from being skipped.
				for (int i=0; i< spaces.size(); i++){
					HashMap<String,Object> map = spaces.get(i);
					if (map.get("goodsId").toString().equals(goodsId) && map.get("colorCode").toString().equals(colorCode)){
						spaces.remove(i);
						i--;
					}
				}
				// The returned entries are added to spaces and their names are joined as in
				// bindData for the row text; the list in MyApp is then set to null.
				List<HashMap<String,Object>> list = MyApp.getInstance().getList();
				String space = "";
				for (int i=0; i< list.size(); i++){
					HashMap<String,Object> map = list.get(i);
					String spaceName = map.get("spaceName").toString();
					HashMap<String,Object> newMap = new HashMap<String,Object>();
					newMap.put("storageId", map.get("storageId"));
					newMap.put("colorCode", map.get("colorCode"));
					newMap.put("spaceName", spaceName);
					newMap.put("qty", map.get("qty"));
					newMap.put("goodsId", map.get("goodsId"));
					spaces.add(newMap);
					space += spaceName + ",";
				}
				MyApp.getInstance().setList(null);
				if (space.length() > 0){
					space = space.substring(0, space.length() - 1);
				}
			
				// The row is found by the same goods id and color code that were sent out, and
				// only its space text changes.
				int position = adapter.getPositionById(goodsId, colorCode);
				HashMap<String,Object> item = adapter.getItem(position);
				item.put("space", space);
				
				adapter.setItem(position, item);
				adapter.notifyDataSetChanged();
			}
		}
	} 
	
	@SuppressLint("ShowToast")
	private void clickHandler() throws JSONException {
		// The check is on the whole list: one entry for any goods is enough to post.
		if (spaces.size() == 0){
			toast.setText("请设置每个商品的货位");
			toast.show();			
		} else {
			postData();
		}
	}

	private void postData() throws JSONException {
		JSONArray jspaces = new JSONArray();
		for (int i=0; i< spaces.size(); i++){
			HashMap<String,Object> map = spaces.get(i);
			JSONObject jData = new JSONObject();
			jData.put("GoodsId", map.get("goodsId"));
			jData.put("StorageId", map.get("storageId"));
			jData.put("ColorCode", map.get("colorCode"));
			jData.put("SpaceName", map.get("spaceName"));
			jData.put("Quantity", map.get("qty"));
			jspaces.put(jData);
		}
	
		JSONObject param = new JSONObject();
		param.put("SalesOrderId", salesOrderId);
		param.put("Spaces", jspaces);
		
		// On success the broadcast carries the order id and new storage state under the refresh
		// action, then the activity closes; on failure it stays open showing the server message.
		HttpPostAsyncTask task = new HttpPostAsyncTask(this, "Outstorage/SalesOrderOut",param, new HttpCallBack() {
			public void execute(JsonModel result) throws JSONException {	 
				if (result.status==200){
					int storageStateId = result.data.getInt("StorageStateId");
					String storageState = result.data.getString("StorageState");
					
					Intent intent = new Intent();
					intent.putExtra("salesOrderId", salesOrderId);
					intent.putExtra("storageStateId", storageStateId);
					intent.putExtra("storageState", storageState);
					intent.setAction("action.refreshSalesOutList");
					sendBroadcast(intent);
					toast.setText("保存成功");
					toast.show();
					SalesOutActivity.this.finish();
				} else {
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		task.setMsg("正在保存...");
		task.execute();
	}
	
}
