/*
 * Supplies sales-order rows to a list view. Each SalesModel fills one listitem_sales row with its
 * number, date, delivery date, user name and storage state. A ViewHolder kept as the row's tag
 * lets recycled rows skip the view lookups. The add, set, insert, remove and clear methods edit
 * the constructor's list directly and leave redrawing to the caller through notifyDataSetChanged.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.SalesModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售单数据适配器
 */
public class SalesAdapter extends BaseAdapter {
	List<SalesModel> items = new ArrayList<SalesModel>();
	/**
	 * Position that removeSelectedItem deletes; -1 stands for no selection.
	 */
	public int selectItem = -1;
	Activity mContext;

	public SalesAdapter(Activity context, List<SalesModel> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list is reported as zero rows.
		boolean isEmpty = (items == null) || (items.size() <= 0);

		return isEmpty ? 0 : items.size();
	}

	@Override
	public SalesModel getItem(int position) {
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
					R.layout.listitem_sales, null);
			holder.number = (TextView) convertView.findViewById(R.id.numberItem);
			holder.date = (TextView) convertView.findViewById(R.id.dateItem);
			holder.delivery = (TextView) convertView.findViewById(R.id.deliveryDateItem);
			holder.user = (TextView) convertView.findViewById(R.id.userItem);
			holder.state = (TextView) convertView.findViewById(R.id.stateItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		// Every field is set on each bind, because a recycled row still shows the order it last
		// held.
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

	public void addItem(SalesModel item) {
		items.add(item);
	}

	public void setItem(int position, SalesModel item) {
		items.set(position, item);
	}

	public void insertItem(int position, SalesModel item) {
		items.add(position, item);
	}

	public void removeSelectedItem() {
		// Removes by index, so setSelectItem must have stored a valid position first; selectItem
		// then goes back to -1.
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
