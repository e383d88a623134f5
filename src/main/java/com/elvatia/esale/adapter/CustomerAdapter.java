/*
 * Backs a customer ListView with CustomerModel objects, showing number, name, linkman and mobile
 * on each row and recycling row views through a ViewHolder kept in the view's tag. It also keeps a
 * selected index and has methods to add, insert, replace, remove and clear rows. None of these
 * methods calls notifyDataSetChanged, so callers refresh the view after changing the list.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.CustomerModel;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends BaseAdapter {
	
	List<CustomerModel> items = new ArrayList<CustomerModel>();
	/**
	 * Data index of the selected row, or -1 for none; removeSelectedItem removes that row and then
	 * sets this back to -1.
	 */
	public int selectItem = -1;
	Activity mContext;

	public CustomerAdapter(Activity context, List<CustomerModel> items) {
		mContext = context;
		// The list passed in is kept, not copied, so changes made here and by the caller act on
		// the same list.
		this.items = items;
	}

	public int getCount() {
		boolean empty = (items == null);
		empty |= items.size() > 0 ? false : true;
		return empty ? 0 : items.size();
	}

	public CustomerModel getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The four TextViews are looked up only when a new row is inflated; a recycled row reuses
		// the ViewHolder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.listitem_customer, null);

			holder.number = (TextView) convertView.findViewById(R.id.numberItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.linkman = (TextView) convertView.findViewById(R.id.linkmanItem);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobileItem);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.number.setText(items.get(position).getNumber());
		holder.name.setText(items.get(position).getName());
		holder.linkman.setText(items.get(position).getLinkman());
		holder.mobile.setText(items.get(position).getMobile());
		return convertView;
	}
	
	// 选择单位置
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}
	
	// 添加数据
	public void addItem(CustomerModel item) {		
		items.add(item);
	}
	
	// 修改数据
	public void setItem(int position, CustomerModel item) {
		items.set(position, item);
	}
	
	// 插入到 position 处 (insert)
	public void insertItem(int position, CustomerModel item) {
		items.add(position, item);
	}
	
	public void removeSelectedItem() {
		// Because selectItem is an int, this calls remove by index, so it has to point at an
		// existing row.
		items.remove(selectItem);
		selectItem = -1; 
	}
	
	// 按位置删除
    public void removeAt(int position) {  
        items.remove(position);  
    }  
    
    // 清空list
    public void clear() {
    	items.clear();
    }
	
	class ViewHolder {
		TextView number, name, linkman, mobile;
	}
}
