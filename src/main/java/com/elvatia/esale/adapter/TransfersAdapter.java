/*
 * Displays transfer records, each a HashMap read by the keys CreateOn, StorageName, UserName and
 * Remark, as rows of date, storage, operator and remark. The caller's list is held by reference,
 * so the add, set, insert, remove and clear methods edit it directly, and notifyDataSetChanged is
 * needed before the rows redraw. setSelectItem stores a position that only removeSelectedItem
 * reads; getView ignores it.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransfersAdapter extends BaseAdapter {
	
	Activity mContext;
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	public TransfersAdapter(Activity context,
			List<HashMap<String, Object>> items) {
		super();
		this.mContext = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// Treats a null list like an empty one and reports zero rows. The other methods need a
		// non-null list.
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// The layout is inflated and its four cells looked up once per new row view. Recycled
		// views return their holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_transfers, null);
			holder.date = (TextView) convertView.findViewById(R.id.dateItem);
			holder.storage = (TextView) convertView
					.findViewById(R.id.storageItem);
			holder.oper = (TextView) convertView.findViewById(R.id.operItem);
			holder.remark = (TextView) convertView.findViewById(R.id.remarkItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each of the four keys must be present with a non-null value, since each is read through
		// toString.
		holder.date.setText(items.get(position).get("CreateOn").toString());
		holder.storage.setText(items.get(position).get("StorageName")
				.toString());
		holder.oper.setText(items.get(position).get("UserName").toString());
		holder.remark.setText(items.get(position).get("Remark").toString());
		
		return convertView;
	}
	
	public int selectItem = -1;
	
	public void setSelectItem(final int selectItem) {
		this.selectItem = selectItem;
	}
	
	public void addItem(HashMap<String, Object> item) {
		items.add(item);
	}
	
	public void setItem(int position, HashMap<String, Object> item) {
		items.set(position, item);
	}
	
	public void insertItem(int position, HashMap<String, Object> item) {
		items.add(position, item);
	}
	
	/**
	 * Removes the row at selectItem, so a position must have been set. At -1 or past the end, the
	 * list throws IndexOutOfBoundsException. The field then returns to -1.
	 */
	public void removeSelectedItem() {
		items.remove(selectItem);
		selectItem = -1;
	}
	
	public void removeAt(int position) {
		items.remove(position);
	}
	
	public void clear() {
		items.clear();
	}
	
	/**
	 * Keeps the four cell views of a row so rebinding skips findViewById.
	 */
	class ViewHolder {
		TextView date;
		TextView storage;
		TextView oper;
		TextView remark;
	}
	
}
