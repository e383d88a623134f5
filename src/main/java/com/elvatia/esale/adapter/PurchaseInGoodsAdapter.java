/*
 * Lists the goods of a purchase receipt, each row a HashMap read by key: goods, colorCode, unit,
 * qty and space, with goodsId used only for lookup. The first column shows the space value and can
 * be tapped. A tap hands that row's map to the AdapterClickCallBack given to the constructor,
 * leaving the reaction to the caller. getPositionById lets the caller find the row for a goods id
 * and colour code, and setItem replaces a row by position.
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

/**
 * 采购入库详情商品列表数据适配器
 */
public class PurchaseInGoodsAdapter extends BaseAdapter {
	/**
	 * Each map must hold non-null goodsId, colorCode, space, goods, unit and qty values, because
	 * every one is read with toString.
	 */
	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private int selectItem = -1;
	private Activity mContext;
	AdapterClickCallBack clickCallBack;

	public PurchaseInGoodsAdapter(Activity context, List<HashMap<String, Object>> items,
			AdapterClickCallBack clickCallBack) {
		mContext = context;
		this.items = items;
		this.clickCallBack = clickCallBack;
	}

	@Override
	public int getCount() {
		boolean isEmpty = (items == null) || (items.size() <= 0);

		return isEmpty ? 0 : items.size();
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
	 * A linear scan that returns the first row whose goodsId and colorCode both match, or -1 when
	 * none does. With rows (A, red) and (A, blue), asking for (A, blue) returns 1.
	 */
	public int getPositionById(String goodsId, String colorCode) {
		int pos = -1;
		for (int i = 0; i < this.getCount(); i++) {
			String currId = this.getItem(i).get("goodsId").toString();
			String ccode = this.getItem(i).get("colorCode").toString();
			if (currId.equals(goodsId) && ccode.equals(colorCode)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	public void setItem(int position, HashMap<String, Object> item) {
		items.set(position, item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_purchasein_goods, null);
			holder.oper = (TextView) convertView.findViewById(R.id.operItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.colorCode = (TextView) convertView
					.findViewById(R.id.colorCodeItem);
			holder.unit = (TextView) convertView.findViewById(R.id.unitItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);

			// 屏幕适配
			WindowManager wm = mContext.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(mContext, width);
			// Fixed widths of 70, 30, 30, 40 and 30, 200 in all, are taken from the px2dip screen
			// width; a result of 360 leaves 160 for the name column.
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

		String space = items.get(position).get("space").toString();
		// An empty space value is shown as a fixed label, so the cell always has text to tap.
		if(space.equals(""))
			space = "设置";
		holder.oper.setText(space);
		holder.name.setText(items.get(position).get("goods").toString());
		holder.colorCode.setText(items.get(position).get("colorCode")
				.toString());
		holder.unit.setText(items.get(position).get("unit").toString());
		holder.qty.setText(items.get(position).get("qty").toString());

		// The tag is refreshed on every bind, so a recycled row reports the position it now shows.
		holder.oper.setTag(position);
		holder.oper.setOnClickListener(null);
		holder.oper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView txtOper = (TextView) arg0;
				int pos = Integer.parseInt(txtOper.getTag().toString());
				// The map is looked up at click time from the tagged position, so the callback
				// gets the map stored at that index when the tap happens.
				HashMap<String, Object> map = items.get(pos);
				clickCallBack.OnClick(map);
			}
		});

		return convertView;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	class ViewHolder {
		TextView oper;
		TextView name;
		TextView colorCode;
		TextView unit;
		TextView qty;
	}

}
