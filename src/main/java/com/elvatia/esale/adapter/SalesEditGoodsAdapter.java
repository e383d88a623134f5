/*
 * Shows the goods lines of a sales order being edited, one EditGoodsModel per row, with name,
 * colour code, unit, quantity, price and amount next to a delete button. When a row is inflated,
 * its column widths are fixed and the name column fills the space the others leave. While
 * editable, a tap on the button removes that line from the shared list and redraws straight away.
 * Every instance starts editable, and disableEdit makes all rows read-only for good.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvatia.esale.R;
import com.elvatia.esale.model.EditGoodsModel;
import com.elvatia.esale.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售单编辑商品列表数据适配器
 */
public class SalesEditGoodsAdapter extends BaseAdapter {
	public List<EditGoodsModel> items = new ArrayList<EditGoodsModel>();
	/**
	 * Starts true for every instance; disableEdit is the only method that sets it to false, and
	 * none sets it back.
	 */
	private Boolean editable = true;
	private int selectItem = -1;
	private Activity mContext;

	public SalesEditGoodsAdapter(Activity context, List<EditGoodsModel> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		boolean isEmpty = (items == null) || (items.size() <= 0);

		return isEmpty ? 0 : items.size();
	}

	@Override
	public EditGoodsModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(EditGoodsModel item) {
		items.add(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.listitem_salesedit_goods, null);
			holder.oper = (ImageButton) convertView.findViewById(R.id.operItem);
			holder.name = (TextView) convertView.findViewById(R.id.nameItem);
			holder.colorCode = (TextView) convertView
					.findViewById(R.id.colorCodeItem);
			holder.unit = (TextView) convertView.findViewById(R.id.unitItem);
			holder.qty = (TextView) convertView.findViewById(R.id.qtyItem);
			holder.price = (TextView) convertView.findViewById(R.id.priceItem);
			holder.amount = (TextView) convertView.findViewById(R.id.amountItem);
			
			//屏幕适配
			WindowManager wm = mContext.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int w = DensityUtil.px2dip(mContext, width);
			// The name column gets the px2dip screen width minus 235: 25 for the button plus 30,
			// 30, 40, 50 and 60 for the other columns. A result of 360 leaves 125 before dip2px
			// converts it back.
			int goodsW = w - 25 - 30 - 30 - 40 - 50 - 60;
			holder.name.setWidth(DensityUtil.dip2px(mContext, goodsW));
			holder.colorCode.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.unit.setWidth(DensityUtil.dip2px(mContext, 30));
			holder.qty.setWidth(DensityUtil.dip2px(mContext, 40));
			holder.price.setWidth(DensityUtil.dip2px(mContext, 50));
			holder.amount.setWidth(DensityUtil.dip2px(mContext, 60));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(editable){
			// The tag is rewritten on every bind, so a recycled row's button removes the line the
			// row now shows.
			holder.oper.setTag(position);
			// 设置按钮监听事件
			holder.oper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ImageButton ibtnOper = (ImageButton) arg0;
					int pos = Integer.parseInt(ibtnOper.getTag().toString());
					// remove redraws, so the later rows shift up one place and are re-tagged on
					// their next bind.
					remove(pos);
				}
			});
		}else{
			// In read-only mode the image is cleared so that no delete action is shown, and a
			// recycled row drops the delete listener that it was bound with.
			holder.oper.setImageBitmap(null);
			holder.oper.setOnClickListener(null);
		}

		holder.name.setText(items.get(position).getGoods());
		holder.colorCode.setText(items.get(position).getColorCode());
		holder.unit.setText(items.get(position).getUnit());
		holder.qty.setText(items.get(position).getQty() + "");
		// Price and amount are objects turned into text with toString, so both must be non-null.
		holder.price.setText(items.get(position).getPrice().toString());
		holder.amount.setText(items.get(position).getAmount().toString());
	
		return convertView;
	}

	/**
	 * 删除数据
	 * @param pos
	 */
	public void remove(int pos){
		// Removes by index, so pos must lie between 0 and getCount() - 1.
		items.remove(pos);
		this.notifyDataSetChanged();
	}
	
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	/**
	 * 设置只读属性
	 */
	public void disableEdit(){
		editable = false;
		// Redrawing rebinds the visible rows through the read-only branch, so their delete buttons
		// clear at once.
		this.notifyDataSetChanged();
	}
	
	class ViewHolder {
		ImageButton oper;
		TextView name;
		TextView colorCode;
		TextView unit;
		TextView qty;
		TextView price;
		TextView amount;
	}

}
