/*
 * Binds goods lines to a ListView, one row per HashMap holding goodsId, goods, colorCode, unit,
 * qty and space, and shows an operation cell, name, color code, unit and quantity. The caller's
 * list is kept by reference, so addItem and setItem edit that same list, and the rows redraw only
 * after notifyDataSetChanged. getPositionById returns the index of the line that matches a goods
 * id and color code, and setItem can then replace that line. Tapping a row's operation cell passes
 * that row's map to the AdapterClickCallBack given at construction.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SalesOutGoodsAdapter extends BaseAdapter {
	
	private Activity mContext;
	
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private int selectItem = -1;
	AdapterClickCallBack clickCallBack;
	
	public SalesOutGoodsAdapter(Activity context,
			List<HashMap<String, Object>> items,
			AdapterClickCallBack clickCallBack) {
		super();
		this.mContext = context;
		this.items = items;
		this.clickCallBack = clickCallBack;
	}
	
	@Override
	public int getCount() {
		// A null list and an empty list both count as zero rows. getItem, addItem and setItem do
		// not make this check and need a non-null list.
		boolean b = (items == null) || (items.size() <= 0);
		return (b) ? 0 : items.size();
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void addItem(HashMap<String, Object> item) {
		items.add(item);
	}
	
	/**
	 * Scans in order and returns the first row whose goodsId and colorCode strings both match, or
	 * -1 if none does. Every row scanned needs both keys with non-null values, because each is
	 * read through toString. Example: with rows (g1, red) and (g1, blue), the call ("g1", "blue")
	 * returns 1.
	 */
	public int getPositionById(String goodsId, String colorCode) {
		for (int i = 0; i < this.getCount(); i++) {
			String currId = this.getItem(i).get("goodsId").toString();
			String ccode = this.getItem(i).get("colorCode").toString();
			
			if (currId.equals(goodsId) && ccode.equals(colorCode))
				return i;
		}
		return -1;
	}
	
	public void setItem(int position, HashMap<String, Object> item) {
		items.set(position, item);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Only a new row is inflated and sized. A recycled convertView already carries its
		// ViewHolder in its tag, so the lookups and width setup run once per row view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_salesout_goods, null);
			holder.oper = (TextView) convertView.findViewById(R.id.operItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.colorCode = (TextView) convertView.findViewById(R.id.colorCodeItem);
			holder.unit = (TextView) convertView.findViewById(R.id.unitItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);
			
			// The screen width goes through DensityUtil.px2dip, fixed amounts totalling 200 are
			// subtracted for the name column, and each width goes through dip2px before setWidth.
			// Example: 360 gives a name width of 160, while the other four columns take
			// 70+30+30+40 = 170 of the 200.
			WindowManager wm = mContext.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(mContext, width);
			int goodsW = w - 70 - 30 - 30 - 40 - 30;
			
			holder.oper.setWidth(DensityUtil.dip2px(mContext, 70));
			holder.name.setWidth(DensityUtil.dip2px(mContext, goodsW));
			holder.colorCode.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.unit.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.qty.setWidth(DensityUtil.dip2px(mContext, 40));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// An empty space value shows the label 设置 in the operation cell. Any other value, such as
		// "A-01", is shown unchanged. This key and the ones below must be present and non-null.
		String space = items.get(position).get("space").toString();
		if (space.equals("")) {
			space = "设置";
		}
		holder.oper.setText(space);
		
		holder.name.setText(items.get(position).get("goods").toString());
		holder.colorCode.setText(items.get(position).get("colorCode").toString());
		holder.unit.setText(items.get(position).get("unit").toString());
		holder.qty.setText(items.get(position).get("qty").toString());
		
		// The listener reads this position back from the tag when clicked, to choose the item
		// passed to the callback.
		holder.oper.setTag(position);
		holder.oper.setOnClickListener(null);
		// A new listener is set on every bind, replacing the one a recycled view held for its
		// earlier row.
		holder.oper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView txtOper = (TextView) v;
				int pos = Integer.parseInt(txtOper.getTag().toString());
				HashMap<String, Object> map = items.get(pos);
				
				clickCallBack.OnClick(map);
			}
		});
		return convertView;
	}
	
	public void setSelectItem(final int selectItem) {
		this.selectItem = selectItem;
	}
	
	/**
	 * Caches the five cell views, so rebinding a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView oper;
		TextView name;
		TextView colorCode;
		TextView unit;
		TextView qty;
	}
	
}
