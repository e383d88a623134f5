/*
 * Feeds an auto-complete field rows that a server query has already matched. The filter passes the
 * current list through unchanged, so whatever the list holds is shown. Each row shows its Name,
 * plus the CustomerKindName in brackets, and a tap on a row passes that row's map to the callback.
 */
package com.elvatia.esale.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elvatia.esale.util.AdapterClickCallBack;

import java.util.HashMap;
import java.util.List;

/**
 * Suggestions of an auto-complete field. The server has already matched the typed text, so the
 * filter keeps every row; a tapped row's map goes to the callback.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	/**
	 * Held by reference, so whoever changes this list must call notifyDataSetChanged for the
	 * dropdown to follow.
	 */
	private List<HashMap<String, Object>> items;
	private AdapterClickCallBack clickCallBack;

	public AutoCompleteAdapter(Context context, List<HashMap<String, Object>> items,
			AdapterClickCallBack clickCallBack) {
		mContext = context;
		this.items = items;
		this.clickCallBack = clickCallBack;
	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		HashMap<String, Object> map = items.get(position);
		// Name must be present; a missing key makes toString() throw a NullPointerException.
		String text = map.get("Name").toString();
		Object kind = map.get("CustomerKindName");
		// A kind is shown only when it is non-empty: Name "A" with kind "B" reads "A (B)", and
		// with an empty kind it reads just "A".
		if (kind != null && !kind.toString().equals("")) {
			text += " (" + kind + ")";
		}
		((TextView) convertView).setText(text);
		// The listener is set again on every bind because convertView is reused; the final
		// position points the tap at the row that is drawn now.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCallBack.OnClick(items.get(position));
			}
		});
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The constraint is ignored and the whole list is returned, so typed text never
				// narrows the rows on the device.
				FilterResults results = new FilterResults();
				results.values = items;
				results.count = items.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}
}
