/*
 * Binds the goods lines of a transfer, each a HashMap with goodsId, goods, fromSpace, toSpace and
 * qty, to rows of an operation cell, name, source, target and quantity. The operation cell's text
 * depends on the editable flag, and tapping it hands that row's map to the AdapterClickCallBack
 * from the constructor. The caller's list is shared, so addItem and setItem change it in place,
 * and rows redraw only after notifyDataSetChanged. getPositionById matches on goodsId alone, so a
 * goods id appears at most once in the lookup's view of the list.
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

public class TransfersEditGoodsAdapter extends BaseAdapter {
	
	private Activity mContext;
	
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private int selectItem = -1;
	private boolean editable = false; // 可编辑状态
	AdapterClickCallBack clickCallBack;
	
	public TransfersEditGoodsAdapter(Activity context,
			List<HashMap<String, Object>> items,
			AdapterClickCallBack clickCallBack) {
		super();
		this.mContext = context;
		this.items = items;
		this.clickCallBack = clickCallBack;
	}
	
	@Override
	public int getCount() {
		// Null and empty lists both yield zero rows. getItem, addItem and setItem index the list
		// without this guard.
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
	 * Returns the index of the first row whose goodsId string equals the argument, or -1 if none
	 * does. Each scanned row needs a non-null goodsId. Example: with ids g1, g2, g2, the call
	 * ("g2") returns 1.
	 */
	public int getPositionById(String goodsId) {
		for (int i = 0; i < this.getCount(); i++) {
			String currId = this.getItem(i).get("goodsId").toString();
			
			if (currId.equals(goodsId))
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
		// Fresh rows are inflated and sized once. A recycled convertView supplies its holder from
		// the tag, so widths are not recomputed.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_transfersedit_goods, null);
			holder.oper = (TextView) convertView.findViewById(R.id.operItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.from = (TextView) convertView.findViewById(R.id.fromItem);
			holder.to = (TextView) convertView.findViewById(R.id.toItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);
			
			// The screen width is passed through px2dip, and fixed amounts totalling 200 are
			// subtracted to give the name column. Every width is turned back with dip2px before
			// setWidth. Example: 400 leaves 200 for the name, while the four other columns use
			// 70+30+30+40 = 170.
			WindowManager wm = mContext.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(mContext, width);
			int goodsW = w - 70 - 30 - 30 - 40 - 30;
			
			holder.oper.setWidth(DensityUtil.dip2px(mContext, 70));
			holder.name.setWidth(DensityUtil.dip2px(mContext, goodsW));
			holder.from.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.to.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.qty.setWidth(DensityUtil.dip2px(mContext, 40));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// When editable is true the cell reads 设置, otherwise 查看. Because the flag is read here, a
		// setEditable call shows up only on rows bound afterwards.
		String s = editable ? "设置" : "查看";
		holder.oper.setText(s);
		
		// goods, fromSpace, toSpace and qty must each be present and non-null, since toString is
		// called on them.
		holder.name.setText(items.get(position).get("goods").toString());
		holder.from.setText(items.get(position).get("fromSpace").toString());
		holder.to.setText(items.get(position).get("toSpace").toString());
		holder.qty.setText(items.get(position).get("qty").toString());
		
		// The listener reads this tag back on click to find which row's map to send to the
		// callback.
		holder.oper.setTag(position);
		holder.oper.setOnClickListener(null);
		// Replaced on every bind, so a recycled row never keeps the listener of the row it showed
		// before.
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
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	class ViewHolder {
		TextView oper;
		TextView name;
		TextView from;
		TextView to;
		TextView qty;
	}
	
}
