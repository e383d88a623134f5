/*
 * Renders sales orders with their goods inside each row. The outer row shows the order number,
 * customer, user and out user names and the total, and holds a nested ListView of the order's
 * goods. Each bind turns the order's goods into maps for a SimpleAdapter, then measures every
 * goods row and sets the nested list's height to their sum plus dividers. That height lets all the
 * goods show inside the outer row at once. As in the other order adapters, the editing methods
 * change the shared list without redrawing.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.SalesDetailModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 销售单列表数据适配器
 */
public class SalesDetailsAdapter extends BaseAdapter {
	List<SalesDetailModel> items = new ArrayList<SalesDetailModel>();
	/**
	 * Position that removeSelectedItem deletes; -1 stands for no selection.
	 */
	public int selectItem = -1;
	Activity mContext;

	public SalesDetailsAdapter(Activity context, List<SalesDetailModel> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		boolean isEmpty = (items == null) || (items.size() <= 0);

		return isEmpty ? 0 : items.size();
	}

	@Override
	public SalesDetailModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_salesdetail, null);
			holder.number = (TextView) convertView.findViewById(R.id.numberItem); // 制单号
			holder.customer = (TextView) convertView.findViewById(R.id.customerItem); // 客户名称
			holder.user = (TextView) convertView.findViewById(R.id.userItem); // 经办人
			holder.outuser = (TextView) convertView.findViewById(R.id.outuserItem); // 出库人
			holder.total = (TextView) convertView.findViewById(R.id.total); // 合计
			holder.goods = (ListView)convertView.findViewById(R.id.goods); // 商品明细
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SalesDetailModel model = items.get(position);
		holder.number.setText(model.getNumber());
		holder.customer.setText(model.getCustomerName());
	
		// items
		List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();  
        for(int i = 0;i < model.getGoods().size(); i++){  
        	Map<String,Object> map = new HashMap<String, Object>();  
            map.put("GoodsName", model.getGoods().get(i).getGoodsName());  
            map.put("Spec", model.getGoods().get(i).getSpec());  
            map.put("ColorCode", model.getGoods().get(i).getColorCode());
            map.put("Quantity", model.getGoods().get(i).getQuantity());  
            map.put("Unit", model.getGoods().get(i).getUnit());  
            map.put("Price", model.getGoods().get(i).getPrice()); 
            map.put("Amount", model.getGoods().get(i).getAmount());
            list.add(map);  
        }
        // The key array and the id array pair up by index: GoodsName goes to nameItem, Spec to
        // specItem and so on, through Amount to amountItem. Reordering one array without the other
        // puts values in the wrong cells.
        SimpleAdapter adapter = new SimpleAdapter(mContext,list,R.layout.listitem_salesdetail_goods,
				new String[] { "GoodsName","Spec","ColorCode","Quantity","Unit","Price","Amount"}, new int[] {
						R.id.nameItem,R.id.specItem,R.id.ccodeItem,R.id.qtyItem,R.id.unitItem,R.id.priceItem,R.id.amountItem });
		holder.goods.setAdapter(adapter);  
		
		//重新计算ListView列表高度
		int totalHeight = 0; 
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			// Each goods row is built without a convert view purely to be measured; these views
			// are not the ones the nested list displays.
			View listItem = adapter.getView(i, null, holder.goods);
			// Both measure specs of 0 mean UNSPECIFIED with size 0, so each row reports the height
			// it wants with no limit.
			listItem.measure(0, 0);  // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度
		}  
        
		ViewGroup.LayoutParams params = holder.goods.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 40 px with a 1 px divider give 120 + 2 = 122
		// px, and no rows give 0.
		params.height = totalHeight
		+ (holder.goods.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));  
		// The nested list lays out at this height, so it must be set after the adapter is attached
		// and all rows are measured.
		holder.goods.setLayoutParams(params);
		
		holder.user.setText(model.getUserName());
		holder.outuser.setText(model.getOutUserName());
		holder.total.setText(model.getTotal()+"");
		
		return convertView;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	class ViewHolder {
		TextView number;
		TextView customer;
		TextView user;
		TextView outuser;
		TextView total;
		ListView goods;
	}

	public void addItem(SalesDetailModel item) {
		items.add(item);
	}

	public void setItem(int position, SalesDetailModel item) {
		items.set(position, item);
	}

	public void insertItem(int position, SalesDetailModel item) {
		items.add(position, item);
	}

	public void removeSelectedItem() {
		// Removes by index, so selectItem must hold a valid position; afterwards it is back to -1.
		items.remove(selectItem);
		selectItem = -1;
	}

	public void removeAt(int position) {
		items.remove(position);
	}

	public void clear() {
		items.clear();
	}
	
}
