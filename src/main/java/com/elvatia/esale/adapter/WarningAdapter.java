/*
 * Shows stock rows from HashMaps keyed StorageName, GoodsName, GoodsNumber, Spec, Unit and
 * Quantity. Each row shows the storage, a combined goods label, the unit and the quantity. Column
 * widths are fitted to the screen when a row view is first created. The adapter has no mutators or
 * selection state; it only reads the list given to its constructor.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WarningAdapter extends BaseAdapter {
	
	Activity mContext;
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	public WarningAdapter(Activity context, List<HashMap<String, Object>> items) {
		super();
		this.mContext = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// Zero rows for a null or empty list. getItem and getView still need a non-null list.
		boolean b = (items == null) || (items.size() <= 0);
		return (b) ? 0 : items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Only new row views are inflated and sized; recycled ones return their holder from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_goods, null);
			holder.storage = (TextView) convertView
					.findViewById(R.id.storageItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.unit = (TextView) convertView.findViewById(R.id.unitItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);
			
			// Subtracts the fixed widths 80, 40 and 60 from the screen width, passed through
			// px2dip, to get the name column, and converts each width with dip2px. Example: 360
			// gives a name width of 180, so the four columns take exactly 360.
			WindowManager wm = mContext.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(mContext, width);
			int goodsW = w - 80 - 40 - 60;
			
			holder.storage.setWidth(DensityUtil.dip2px(mContext, 80));
			holder.name.setWidth(DensityUtil.dip2px(mContext, goodsW));
			holder.unit.setWidth(DensityUtil.dip2px(mContext, 40));
			holder.qty.setWidth(DensityUtil.dip2px(mContext, 60));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.storage.setText(items.get(position).get("StorageName")
				.toString());
		
		// The label is the goods number, a space and the name, with "_" and the spec appended.
		// Example: G01, Bolt and M6 give "G01 Bolt_M6". Every key read here must be present and
		// non-null.
		String name = items.get(position).get("GoodsName").toString();
		String number = items.get(position).get("GoodsNumber").toString();
		String spec = items.get(position).get("Spec").toString();
		String goods = number + " " + name;
		
		// An empty spec, or the literal text "null", adds nothing, so G01 and Bolt show as "G01
		// Bolt".
		if (spec != null && !spec.equals("") && !spec.equals("null")) {
			goods += "_" + spec;
		}
		
		holder.name.setText(goods);
		holder.unit.setText(items.get(position).get("Unit").toString());
		holder.qty.setText(items.get(position).get("Quantity").toString());
		
		return convertView;
	}
	
	class ViewHolder {
		TextView storage;
		TextView name;
		TextView unit;
		TextView qty;
	}
	
}
