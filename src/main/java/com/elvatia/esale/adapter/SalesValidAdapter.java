/*
 * Shows SalesModel records as rows of number, date, customer, total, entering user, sales user,
 * payer and reviewer, and tints the row at position selectItem. The adapter edits the caller's own
 * list through addItem, setItem, insertItem, removeAt, removeSelectedItem and clear. None of these
 * refresh the view, so notifyDataSetChanged must follow them. selectItem is an index, with -1
 * meaning nothing is selected.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.SalesModel;

import java.util.ArrayList;
import java.util.List;

public class SalesValidAdapter extends BaseAdapter {
	
	Activity mContext;
	List<SalesModel> items = new ArrayList<SalesModel>();
	
	public SalesValidAdapter(Activity context, List<SalesModel> items) {
		super();
		this.mContext = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// Reports zero for both a null and an empty list. The other methods index into the list
		// without that guard.
		boolean b = (items == null) || (items.size() <= 0);
		return (b) ? 0 : items.size();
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
					R.layout.listitem_salesvalid, null);
			holder.number = (TextView) convertView.findViewById(R.id.numberItem);
			holder.date = (TextView) convertView.findViewById(R.id.dateItem);
			holder.customer = (TextView) convertView
					.findViewById(R.id.customerItem);
			holder.total = (TextView) convertView.findViewById(R.id.totalItem);
			holder.user = (TextView) convertView.findViewById(R.id.userItem);
			holder.saler = (TextView) convertView.findViewById(R.id.salerItem);
			holder.paid = (TextView) convertView.findViewById(R.id.payuserItem);
			holder.valid = (TextView) convertView.findViewById(R.id.validuserItem);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A label is prefixed only to a non-empty name, so an empty payer or reviewer stays blank
		// rather than showing a bare label. Example: a reviewer "abc" becomes 审核：abc. Both getters
		// must not return null.
		String paidName = items.get(position).getPaidUserName();
		String validName = items.get(position).getValidUserName();
		if (!paidName.equals("")) {
			paidName = "收款：" + paidName;
		}
		if (!validName.equals("")) {
			validName = "审核：" + validName;
		}
		holder.number.setText(items.get(position).getNumber());
		holder.date.setText(items.get(position).getDate());
		holder.customer.setText(items.get(position).getCustomerName());
		// Adding an empty string converts the total to text before setText.
		holder.total.setText(items.get(position).getTotal() + "");
		holder.user.setText(items.get(position).getUserName());
		holder.saler.setText(items.get(position).getSaleUserName());
		holder.paid.setText(paidName);
		holder.valid.setText(validName);
		
		// A recycled row keeps the colour from its previous position, so the transparent branch is
		// needed to clear an old highlight.
		if (position == selectItem) {
			convertView.setBackgroundColor(Color.rgb(168, 227, 253));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	
	public int selectItem = -1;
	
	public void setSelectItem(final int selectItem) {
		this.selectItem = selectItem;
	}
	
	public void addItem(SalesModel item) {
		items.add(item);
	}
	
	public void setItem(int position, SalesModel item) {
		items.set(position, item);
	}
	
	/**
	 * selectItem is not adjusted, so after an insert or removeAt the highlight stays on the same
	 * index, not the same record.
	 */
	public void insertItem(int position, SalesModel item) {
		items.add(position, item);
	}
	
	/**
	 * Index-based removal: selectItem must be a valid position, and -1 makes the list throw
	 * IndexOutOfBoundsException. The field is reset so no row stays highlighted.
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
	
	class ViewHolder {
		TextView number;
		TextView date;
		TextView customer;
		TextView total;
		TextView user;
		TextView saler;
		TextView paid;
		TextView valid;
	}
}
