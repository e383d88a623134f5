/*
 * Backs the inventory search list with maps keyed by GoodsName, Spec, ColorCode, Unit and
 * Quantity, and adds a blue "查看" cell to every row. Tapping that cell finds the row's map and
 * passes it to the AdapterClickCallBack given in the constructor, so the activity decides what
 * viewing a row does. setItems swaps in a whole new list but does not notify the view itself.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.util.AdapterClickCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * 库存查询listItem 查看 > 事件
 */
public class InventoryAdapter extends BaseAdapter {
	
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	Activity mContext;
	AdapterClickCallBack clickCallBack;	// callBack

	public InventoryAdapter(Activity context, List<HashMap<String, Object>> items, AdapterClickCallBack clickCallBack) {
		mContext = context;
		this.items = items;
		this.clickCallBack = clickCallBack;
	}

	public int getCount() {
		boolean empty = (items == null);
		empty |= items.size() > 0 ? false : true;
		return empty ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.listitem_inventory_goods, null);
			holder.oper = (TextView) convertView.findViewById(R.id.operItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.spec = (TextView) convertView.findViewById(R.id.specItem);
			holder.ccode = (TextView) convertView.findViewById(R.id.ccodeItem);
			holder.unit = (TextView) convertView.findViewById(R.id.unitItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);
			// The blue colour is set once, when the row is inflated, because recycled rows keep
			// it.
			holder.oper.setTextColor(Color.BLUE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.oper.setText("查看");
		// Each value is turned into text with toString, so every row map needs all five keys with
		// non-null values.
		holder.name.setText(items.get(position).get("GoodsName").toString());
		holder.spec.setText(items.get(position).get("Spec").toString());
		holder.ccode.setText(items.get(position).get("ColorCode").toString());
		holder.unit.setText(items.get(position).get("Unit").toString());
		holder.qty.setText(items.get(position).get("Quantity").toString());
		// The row's current position is stored on the cell, so a recycled view reports the row it
		// shows now and not the one it was first bound to.
		holder.oper.setTag(position);
		
		// 查看事件再次触发(连续)
		holder.oper.setOnClickListener(null);
		holder.oper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView txtOper = (TextView) v;
				// The tag is an Integer, and toString followed by parseInt turns it back into the
				// index into items.
				int pos = Integer.parseInt(txtOper.getTag().toString());
				HashMap<String, Object> map = items.get(pos);
				clickCallBack.OnClick(map);
			}
		});
		
		return convertView;
	}
	
	// 更新数据
	public void setItems(List<HashMap<String, Object>> items) {
		this.items = items;
	}

	class ViewHolder {
		TextView oper, name, spec, ccode, unit, qty;
	}
}
