/*
 * Loads one purchase order from the server and lists its goods, each row showing its storage
 * spaces as a comma-joined list of names. The user can reassign spaces for a goods/color pair in
 * StorageSpaceInActivity, then save all assignments back to the server. The shared field spaces
 * holds the state for all of this. bindData fills it from the response, onActivityResult replaces
 * the entries for one goods/color pair, and postData sends it. The rows going to and coming back
 * from the child activity pass through MyApp's shared list. A successful save broadcasts the
 * order's new storage state and closes the activity.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.PurchaseInGoodsAdapter;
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

/*
 * 采购单入库Activity
 */
public class PurchaseInActivity extends Activity
{
	private ListView listView;
	private PurchaseInGoodsAdapter adapter;
	private TextView txtDeliveryDate;
	private Button btnSave;
	/**
	 * Stays 0 when the intent has no extra; bindData then overwrites it with the PurchaseOrderId
	 * from the server.
	 */
	private int purchaseOrderId = 0;//采购单ID
	private Toast toast;
	/**
	 * A flat list of space assignments with keys goodsId, storageId, colorCode, spaceName and qty;
	 * several entries can share one goods/color pair.
	 */
	List<HashMap<String, Object>> spaces;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchasein);
		
		// Sets the window to fill the screen in both directions.
		Window window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width =  WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		// A single Toast is built here and every message in this activity reuses it through
		// setText.
		toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0,0);
		
		Intent intent = getIntent();
		if(intent.hasExtra("purchaseOrderId"))
		{
			// The extra is read as a String and parsed, so a non-numeric value throws
			// NumberFormatException.
			purchaseOrderId = Integer.parseInt(intent.getStringExtra("purchaseOrderId"));
		}
		
		spaces = new ArrayList<HashMap<String, Object>>();
		txtDeliveryDate = (TextView)findViewById(R.id.deliveryDate);
		// initGoods must run first because the response handler in bindData adds rows to the
		// adapter it creates; that handler also hides btnSave, which initSaveBtn assigns.
		initGoods();
		bindData();
		initSaveBtn();
	}
	
	//初始化商品列表
	private void initGoods()
	{
		listView = (ListView)findViewById(R.id.list_goods);
		//添加表头
		LinearLayout headerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listitem_purchasein_goods, null);
		TextView oper = (TextView)headerView.findViewById(R.id.operItem);
		TextView name = (TextView)headerView.findViewById(R.id.nameItem);
		TextView colorCode = (TextView)headerView.findViewById(R.id.colorCodeItem);
		TextView unit = (TextView)headerView.findViewById(R.id.unitItem);
		TextView qty = (TextView)headerView.findViewById(R.id.qtyItem);
		oper.setText("货位");
		name.setText("商品");
		colorCode.setText("色号");
		unit.setText("单位");
		qty.setText("数量");
		
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int w = DensityUtil.px2dip(this, width);
		// The name column gets the screen width in dp minus the fixed columns, including an extra
		// 30 that no header cell takes; a 360dp screen gives 360 - 200 = 160dp.
		int goodsW = w - 70 - 30 - 30 - 40 - 30;
		oper.setWidth(DensityUtil.dip2px(this, 70));
		name.setWidth(DensityUtil.dip2px(this, goodsW));
		colorCode.setWidth(DensityUtil.dip2px(this, 30));
		unit.setWidth(DensityUtil.dip2px(this, 30));
		qty.setWidth(DensityUtil.dip2px(this, 40));
		
		headerView.setBackgroundColor(Color.rgb(168, 227, 253));
		listView.addHeaderView(headerView);
		//设置数据源和Adapter
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		// The adapter calls this with the clicked row's map; each value is converted with
		// toString, so a missing key throws NullPointerException.
		adapter = new PurchaseInGoodsAdapter(this, list, new AdapterClickCallBack() {
			@Override
			public void OnClick(HashMap<String, Object> map) 
			{
				String goodsId = map.get("goodsId").toString();
				String storageId = map.get("storageId").toString();
				String colorCode = map.get("colorCode").toString();
				String qty = map.get("qty").toString();
				spaceClickHandler(goodsId, storageId, colorCode, qty);
			}
		});
		
		listView.setAdapter(adapter);
		// measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height before
		// any layout pass.
		headerView.measure(0, 0);
		final int headerHeight = headerView.getMeasuredHeight();
		// On every data change, size the ListView to its full content height so all rows show at
		// once. For example, a 40px header, 3 rows of 50px and 1px dividers give 40+150+3 = 193px,
		// as a divider also sits between the header and the first row.
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			public void onChanged()
			{
				int totalHeight = headerHeight;
				for(int i=0;i<adapter.getCount();i++)
				{
					// A null convertView makes the adapter inflate a fresh view for each row, used
					// only to measure it.
					View listItem = adapter.getView(i, null, listView);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = listView.getLayoutParams();    
				params.height = totalHeight + listView.getDividerHeight() * adapter.getCount(); 
				//listView.getDividerHeight()获取子项间分隔符占用的高度
				//params.height最后得到整个ListView完整显示需要的高度
				listView.setLayoutParams(params);
			}
		});
	}
	
	//加载采购单数据
	private void bindData()
	{
		// The order id is appended to the relative path, so an intent without the extra requests
		// id 0.
		String requestUrl = "Instorage/GetPurchaseOrderIn/" + purchaseOrderId;
		HttpGetAsyncTask getAsyncTask = new HttpGetAsyncTask(this,requestUrl, new HttpCallBack() 
		{
			@SuppressLint("ShowToast")
			@Override
			public void execute(JsonModel result) 
			{
				// A non-200 status shows the server message; a JSONException stops the parse, and
				// rows added before it stay.
				if(result.status==200)
				{
					try 
					{
						// Taking the id from the response makes postData send the id the server
						// returned.
						purchaseOrderId = result.data.getInt("PurchaseOrderId");
						String deliveryDate = result.data.getString("DeliveryDate");
						txtDeliveryDate.setText(deliveryDate);
						boolean valided = result.data.getBoolean("Valided");
						//已经确认过，则隐藏保存按钮
						if(valided)
						{
							btnSave.setVisibility(View.GONE);
						}
						//货位列表
						JSONArray jspaces = result.data.getJSONArray("Spaces");
						for(int j=0;j<jspaces.length();j++)
						{
							JSONObject jspace = jspaces.getJSONObject(j);							
						    HashMap<String, Object> map = new HashMap<String, Object>();
						    map.put("goodsId", jspace.get("GoodsId"));
						    map.put("storageId", jspace.get("StorageId"));
						    map.put("colorCode", jspace.get("ColorCode"));
						    map.put("spaceName", jspace.get("SpaceName"));
						    map.put("qty", jspace.get("Quantity"));
						    spaces.add(map);
						}
						//单据中的商品列表
						JSONArray goods = result.data.getJSONArray("Goods");
						// For each goods row, the names of all Spaces entries with the same
						// GoodsId and ColorCode are joined; spaces A1 and B2 for one pair build
						// "A1,B2,", trimmed to "A1,B2".
						for(int i=0;i<goods.length();i++) 
						{
							JSONObject jobj = goods.getJSONObject(i);
							
							int goodsId = jobj.getInt("GoodsId");
							String colorCode = jobj.getString("ColorCode");
							String space = "";
							// Spaces is scanned again for every goods row, so the work grows with
							// goods times spaces.
							for(int j=0;j<jspaces.length();j++)
							{
								JSONObject jspace = jspaces.getJSONObject(j);
								int sGoodsId = jspace.getInt("GoodsId");
								String sColorCode = jspace.getString("ColorCode");
								if(sGoodsId == goodsId && sColorCode.equals(colorCode))
								{
									space += jspace.getString("SpaceName") + ",";
								}
							}
							if(space.length() > 0)
							{
								space = space.substring(0, space.length()-1);
							}
							
						    HashMap<String, Object> map = new HashMap<String, Object>();
						    map.put("goodsId", goodsId);
						    map.put("colorCode", colorCode);
						    map.put("goods", jobj.getString("Goods"));
						    map.put("storageId", jobj.get("StorageId"));
						    map.put("unit", jobj.getString("Unit"));
						    map.put("qty", jobj.getString("Quantity"));
						    map.put("space", space);
						    adapter.addItem(map);
						}
						// Notifying fires the observer registered in initGoods, which resizes the
						// ListView to fit the new rows.
						adapter.notifyDataSetChanged();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		getAsyncTask.execute();
	}
	
	//初始化保存按钮
	private void initSaveBtn()
	{
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				try 
				{
					// A JSONException from building the request is only printed, and the user sees
					// no message.
					clickHandler();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	//设置货位
	private void spaceClickHandler(String goodsId,String storageId,String colorCode,String qty)
	{
		// The goods/color identifiers go as String extras, and copies of the matching spaces
		// entries go through MyApp's shared list. Request code 1210 links the result to
		// onActivityResult.
		Intent intent = new Intent(this, StorageSpaceInActivity.class);
		intent.putExtra("goodsId",goodsId);
		intent.putExtra("storageId",storageId);
		intent.putExtra("colorCode",colorCode);
		intent.putExtra("qty",qty);
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<spaces.size();i++)
		{
			HashMap<String,Object> map = spaces.get(i);
			// Values are compared as strings because bindData may store goodsId as a JSON number
			// while the arguments are strings.
			if(map.get("goodsId").toString().equals(goodsId) 
					&& map.get("colorCode").toString().equals(colorCode))
			{
				HashMap<String, Object> newMap = new HashMap<String, Object>();
				newMap.put("storageId", map.get("storageId"));
				newMap.put("colorCode", map.get("colorCode"));
				newMap.put("spaceName", map.get("spaceName"));
				newMap.put("qty", map.get("qty"));
				newMap.put("goodsId", map.get("goodsId"));
				list.add(newMap);
			}
		}
		MyApp.getInstance().setList(list);
		startActivityForResult(intent, 1210);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result or any other request code leaves spaces and the rows unchanged.
		if (requestCode == 1210 && resultCode == RESULT_OK)
		{
			String goodsId = data.getStringExtra("goodsId");
			String colorCode = data.getStringExtra("colorCode");
			// Every entry for the returned pair is removed; i-- is needed because remove shifts
			// the next element into index i, which the loop would otherwise skip.
			for(int i=0;i<spaces.size();i++)
			{
				HashMap<String,Object> map = spaces.get(i);
				if(map.get("goodsId").toString().equals(goodsId) 
						&& map.get("colorCode").toString().equals(colorCode))
				{
					spaces.remove(i);
					i--;
				}
			}
			
			// The list is read back from MyApp and its entries replace the removed ones; their
			// names are joined the same way as in bindData.
			List<HashMap<String,Object>> list = MyApp.getInstance().getList();
			String space = "";
			for(int i=0;i<list.size();i++)
			{
				HashMap<String,Object> map = list.get(i);
				String spaceName = map.get("spaceName").toString();
				HashMap<String, Object> newMap = new HashMap<String, Object>();
				newMap.put("storageId", map.get("storageId"));
				newMap.put("colorCode", map.get("colorCode"));
				newMap.put("spaceName", spaceName);
				newMap.put("qty", map.get("qty"));
				newMap.put("goodsId", map.get("goodsId"));
				spaces.add(newMap);
				space += spaceName + ",";
			}
			// The shared list is cleared after copying, so a later hand-off doesn't see stale
			// rows.
			MyApp.getInstance().setList(null);
			
			if(space.length() > 0)
			{
				space = space.substring(0, space.length()-1);
			}
			// The adapter row for the same goods/color pair gets the new joined names, so its
			// display matches spaces.
			int position = adapter.getPositionById(goodsId, colorCode);
			HashMap<String,Object> item = adapter.getItem(position);
			item.put("space", space);
			adapter.setItem(position, item);
			adapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("ShowToast")
	private void clickHandler() throws JSONException
	{	
		// Saving is blocked only when spaces is empty as a whole; goods without any entry are not
		// checked here.
		if(spaces.size() == 0)
		{
			toast.setText("请设置每个商品的货位");
			toast.show();
		}
		else
		{
			postData();//保存数据
		}
	}
	
	/*
	 * 保存数据
	 */
	private void postData() throws JSONException
	{
		// Each spaces entry becomes a JSON object with the same server field names that bindData
		// reads.
		JSONArray jspaces = new JSONArray();
		for(int i=0;i<spaces.size();i++)
		{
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
		param.put("PurchaseOrderId", purchaseOrderId);
		param.put("Spaces", jspaces);
		HttpPostAsyncTask postAsyncTask = new HttpPostAsyncTask(this, "Instorage/PurchaseOrderIn", param, new HttpCallBack() 
		{
			@Override
			public void execute(JsonModel result) throws JSONException 
			{
				if(result.status==200)
				{
					int storageStateId = result.data.getInt("StorageStateId");
					String storageState = result.data.getString("StorageState");
					Intent intent = new Intent();
					intent.putExtra("purchaseOrderId", purchaseOrderId);
					intent.putExtra("storageStateId", storageStateId);
					intent.putExtra("storageState", storageState);
					// PurchaseInListActivity's receiver listens for this action and updates the
					// selected row from these extras without reloading the list.
					intent.setAction("action.refreshPurchaseInList");
					sendBroadcast(intent);//发送广播到PurchaseInListActivity刷新列表
					
					toast.setText("保存成功");
					toast.show();
					
					// The activity closes only on success; on failure it stays open with its edits
					// so the user can retry.
					finish();
				}
				else
				{
					toast.setText(result.msg);
					toast.show();
				}
			}
		});
		// Sets the message the post task uses while it runs.
		postAsyncTask.setMsg("正在保存...");
		postAsyncTask.execute();
	}
}
