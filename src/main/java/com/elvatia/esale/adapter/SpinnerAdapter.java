/*
 * Binds a spinner to a list of maps: the closed spinner and its dropdown both show each map's Name
 * through one shared bind method. Ids can be turned back into positions, so that a stored Id can
 * select its entry.
 */
package com.elvatia.esale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Spinner adapter over maps holding Id and Name; each entry shows its Name.
 */
public class SpinnerAdapter extends BaseAdapter {

	private Activity mContext;
	private List<HashMap<String, Object>> items;

	public SpinnerAdapter(Activity context, List<HashMap<String, Object>> items) {
		mContext = context;
		this.items = items;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Closed and open views differ only in their layout, so both go through bindView.
		return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View bindView(int layout, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated from the Activity's own inflater, so the views carry the Activity's theme.
			convertView = mContext.getLayoutInflater().inflate(layout, parent, false);
		}
		((TextView) convertView).setText(items.get(position).get("Name").toString());
		return convertView;
	}

	public void addItem(HashMap<String, Object> item) {
		// Changes the shared list without notifying; the caller must call notifyDataSetChanged
		// afterwards.
		items.add(item);
	}

	/**
	 * The first entry whose Id equals the given text, or -1.
	 */
	public int getPositionById(String id) {
		for (int i = 0; i < items.size(); i++) {
			// Both sides are compared as text, so a numeric Id 5 matches "5"; an entry without an
			// Id throws a NullPointerException.
			if (items.get(i).get("Id").toString().equals(id))
				return i;
		}
		return -1;
	}

	public void clear() {
		items.clear();
	}
}
