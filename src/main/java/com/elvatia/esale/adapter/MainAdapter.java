/*
 * Supplies the main menu tiles. Each tile is a map with itemText for the label, itemImage holding
 * a drawable resource id as text, and itemName as the key that picks the screen to open. getView
 * binds the label and image and gives every row a BtnOnClickListener that holds its position; on
 * click, the listener reads that row's itemName and starts the matching activity. Several targets
 * receive loginGuid read from the hosting activity, which is why those branches cast the context
 * to MainActivity.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvatia.esale.CustomerListActivity;
import com.elvatia.esale.InventoryActivity;
import com.elvatia.esale.MainActivity;
import com.elvatia.esale.PurchaseActivity;
import com.elvatia.esale.PurchaseEditActivity;
import com.elvatia.esale.PurchaseInListActivity;
import com.elvatia.esale.R;
import com.elvatia.esale.SalesActivity;
import com.elvatia.esale.SalesDetailsActivity;
import com.elvatia.esale.SalesEditActivity;
import com.elvatia.esale.SalesOutListActivity;
import com.elvatia.esale.SalesPayListActivity;
import com.elvatia.esale.SalesValidListActivity;
import com.elvatia.esale.TransfersListActivity;
import com.elvatia.esale.WarningActivity;
import com.elvatia.esale.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MainAdapter extends BaseAdapter {
	
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	Activity mContext;

	public MainAdapter(Activity context, ArrayList<HashMap<String, Object>> items) {
		mContext = context;
		this.items = items;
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
			convertView = mContext.getLayoutInflater().inflate(R.layout.listitem_main, null);

			// get layout objects
			holder.text = (TextView) convertView.findViewById(R.id.itemText);
			holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
			convertView.setTag(holder);
			// Each row is at least 100 dp tall, converted to pixels for the screen's density.
			convertView.setMinimumHeight(DensityUtil.dip2px(convertView.getContext(), 100));

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// binding data
		holder.text.setText(items.get(position).get("itemText").toString());
		// itemImage has to print as a decimal integer, because it is parsed into the resource id
		// passed to setBackgroundResource.
		holder.image.setBackgroundResource(Integer.parseInt(items.get(position).get("itemImage").toString()));
		// set on-click event for list item
		convertView.setOnClickListener(new BtnOnClickListener(position));
		return convertView;
	}

	// onclick event
	class BtnOnClickListener implements View.OnClickListener {
		/**
		 * Position of the row this listener was created for; it is used to look up itemName when
		 * the row is clicked.
		 */
		int index;

		public BtnOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			// Each key is checked in its own if, but all the keys are different, so at most one
			// activity starts, and a key that matches none starts nothing.
			String itemName = items.get(index).get("itemName").toString();
			if(itemName.equals("inventorySearch")) {
				// 库存查询
				intent = new Intent(mContext, InventoryActivity.class);
				// This cast works only when the adapter's context is a MainActivity; it passes
				// that activity's loginGuid on to the inventory search screen.
				intent.putExtra("loginGuid", ((MainActivity)mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("inventoryWarning")) {
				// 库存预警
				intent = new Intent(mContext, WarningActivity.class);
				intent.putExtra("loginGuid", ((MainActivity)mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("transfersList")) {
				// 库存调拨
				intent = new Intent(mContext, TransfersListActivity.class);
				// The transfers, purchase-in, sales-out, customer, sales-detail, pay and valid
				// list screens are started without a loginGuid extra.
				mContext.startActivity(intent);
			}

			if(itemName.equals("purchaseOrderList")) {
				// 采购订单
				intent = new Intent(mContext, PurchaseActivity.class); 
				intent.putExtra("loginGuid", ((MainActivity) mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("purchaseOrder")) {
				// 生成购买订单
				intent = new Intent(mContext, PurchaseEditActivity.class);
				intent.putExtra("loginGuid", ((MainActivity) mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("purchaseOrderInList")) {
				// 采购入库
				intent = new Intent(mContext, PurchaseInListActivity.class);
				mContext.startActivity(intent);
			}

			if(itemName.equals("salesOrderList")) {
				// 销售订单
				intent = new Intent(mContext, SalesActivity.class);
				intent.putExtra("loginGuid", ((MainActivity) mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("salesOrder")) {
				// 生成销售订单
				intent = new Intent(mContext, SalesEditActivity.class);
				intent.putExtra("loginGuid", ((MainActivity) mContext).loginGuid);
				mContext.startActivity(intent);
			}
			if(itemName.equals("salesOrderOutList")) {
				// 销售出库
				intent = new Intent(mContext, SalesOutListActivity.class);
				mContext.startActivity(intent);
			}
			if(itemName.equals("customerList")) {
				// 客户
				intent = new Intent(mContext, CustomerListActivity.class);
				mContext.startActivity(intent);
			}
			if(itemName.equals("salesDetail")) {
				// 销售明细
				intent = new Intent(mContext, SalesDetailsActivity.class);
				mContext.startActivity(intent);
			}
			if(itemName.equals("salesOrderPayList")) {
				intent = new Intent(mContext, SalesPayListActivity.class);
				mContext.startActivity(intent);
			}
			if(itemName.equals("salesOrderValidList")) {
				intent = new Intent(mContext, SalesValidListActivity.class);
				mContext.startActivity(intent);
			}
		}
	}

	class ViewHolder {
		TextView text;
		ImageView image;
	}
}
