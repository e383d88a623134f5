/*
 * Backs a list of purchase orders. Each PurchaseModel fills one listitem_purchase row with its
 * number, date, delivery date, user name and storage state. A ViewHolder stored as the row's tag
 * means findViewById runs only when a row is first inflated. The editing methods change the list
 * given to the constructor in place and do not redraw, so callers call notifyDataSetChanged after
 * them.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.PurchaseModel;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAdapter extends BaseAdapter {
	List<PurchaseModel> items = new ArrayList<PurchaseModel>();
	/**
	 * Index removed by removeSelectedItem; -1 means nothing is selected.
	 */
	public int selectItem = -1;
	Activity mContext;

	public PurchaseAdapter(Activity context, List<PurchaseModel> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		boolean isEmpty = (items == null) || (items.size() <= 0);

		return isEmpty ? 0 : items.size();
	}

	@Override
	public PurchaseModel getItem(int position) {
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
					R.layout.listitem_purchase, null);
			holder.number = (TextView) convertView.findViewById(R.id.numberItem);
			holder.date = (TextView) convertView.findViewById(R.id.dateItem);
			holder.delivery = (TextView) convertView.findViewById(R.id.deliveryDateItem);
			holder.user = (TextView) convertView.findViewById(R.id.userItem);
			holder.state = (TextView) convertView.findViewById(R.id.stateItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		// A recycled row still holds its previous order's text, so every field is overwritten on
		// each bind.
		holder.number.setText(items.get(position).getNumber());
		holder.date.setText(items.get(position).getDate());
		holder.delivery.setText(items.get(position).getDeliveryDate());
		holder.user.setText(items.get(position).getUserName());
		holder.state.setText(items.get(position).getStorageState());
		
		return convertView;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	class ViewHolder {
		TextView number;
		TextView date;
		TextView delivery;
		TextView user;
		TextView state;
	}

	public void addItem(PurchaseModel item) {
		items.add(item);
	}

	public void setItem(int position, PurchaseModel item) {
		items.set(position, item);
	}

	public void insertItem(int position, PurchaseModel item) {
		items.add(position, item);
	}

	public void removeSelectedItem() {
		// Removes by index, so selectItem must first hold a valid position from setSelectItem; it
		// is reset to -1 so the next removal needs a new selection.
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
