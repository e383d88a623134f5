/*
 * Turns typed text into a server lookup of customers and shows the returned rows as suggestions.
 * Each edit that reaches the threshold starts an HttpGetAsyncTask. Its callback parses the JSON
 * list into maps and hands them to httpCallback, which rebuilds the adapter, and picking a row is
 * forwarded to the callback given to setClickCallBack. setShowText and the dismiss listener share
 * the IsSetting and IsSelected flags, so text placed by code is neither searched nor wiped.
 * changeUrl has to run before typing, because the request path is built from url.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import com.elvatia.esale.adapter.AutoCompleteAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.AdapterClickCallBack;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAutoComplete extends AutoCompleteTextView {

	/**
	 * Rebuilt for every response: one map of string values per customer, or only the placeholder
	 * row.
	 */
	private List<HashMap<String, Object>> suggest;
	private AutoCompleteAdapter aAdapter;
	private AdapterClickCallBack callBack;
	private AdapterClickCallBack clearTextCallBack;
	HttpCallBack getJsonCallback;
	HttpGetAsyncTask getJsonTask;
	private String baseUrl = "Inventory/CustomersData";
	private String url = "";
	/**
	 * Set to true by setShowText and reset by any later user edit, so closing the drop-down after
	 * typing clears the box.
	 */
	private Boolean IsSelected = false;
	/**
	 * One-shot flag that tells afterTextChanged to skip the single edit caused by setShowText.
	 */
	private Boolean IsSetting = false;
	private Boolean matched = false;
	private Context context;

	@SuppressLint("NewApi")
	public CustomerAutoComplete(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		getJsonCallback = new HttpCallBack() {
			@Override
			public void execute(JsonModel result) throws JSONException {
				JSONArray jArray = result.list;

				suggest = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jobj = jArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("CustomerId", jobj.getString("CustomerId"));
					map.put("Name", jobj.getString("Name"));
					map.put("Linkman", jobj.getString("Linkman"));
					map.put("Phone", jobj.getString("Phone"));
					map.put("Fax", jobj.getString("Fax"));
					map.put("Address", jobj.getString("Address"));
					map.put("CustomerKindName",
							jobj.getString("CustomerKindName"));
					suggest.add(map);
				}
				httpCallback();
			}
		};

		setTextChangedListener();
		// setOnDismissListener exists only from API 17, so on older devices typed text stays when
		// the list closes.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					// Closing the list without a chosen value empties the box and calls
					// clearTextCallBack with null as its data.
					if (!IsSelected) {
						setText("");
						if (clearTextCallBack != null) {
							clearTextCallBack.OnClick(null);
						}
					}
				}
			});
		}
	}

	private void setTextChangedListener() {
		this.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Clearing the flag here means only the one edit from setText is skipped.
				if (IsSetting) {
					IsSetting = false;
					return;
				}
				IsSelected = false;
				String inputText = s.toString();
				// With the default threshold of 2, typing "a" sends nothing and "ab" sends a
				// request.
				if (inputText.length() >= getThreshold()) {
					if (getJsonTask != null) {
						// Cancels the request still running for the previous text, so each
						// keystroke leaves at most one task started here.
						getJsonTask.cancel(true);
					}
					Log.i("customerAuto", url);
					// url stays empty until changeUrl is called. The typed text travels as the
					// task argument, encoded.
					getJsonTask = new HttpGetAsyncTask(context, url,
							getJsonCallback);
					getJsonTask.setMsg(null);
					getJsonTask.execute(Uri.encode(inputText));
				}
			}
		});
	}

	private void httpCallback() {
		// An empty result gets one placeholder row with CustomerId 0 and matched set to false, so
		// the list still opens to show a message.
		if (suggest.size() == 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CustomerId", 0);
			map.put("Name", "没有匹配的选项");
			map.put("CustomerKindName", "");
			suggest.add(map);
			matched = false;
		} else {
			matched = true;
		}
		aAdapter = new AutoCompleteAdapter(getContext(), suggest,
				new AdapterClickCallBack() {
					@Override
					public void OnClick(HashMap<String, Object> data) {
						callBack.OnClick(data);
					}
				});
		setAdapter(aAdapter);
		aAdapter.notifyDataSetChanged();
	}

	public void setClickCallBack(AdapterClickCallBack callBack) {
		this.callBack = callBack;
	}

	public void setClearTextCallBack(AdapterClickCallBack callBack) {
		this.clearTextCallBack = callBack;
	}

	public void setShowText(CharSequence text) {
		// Both flags are set before setText because setText fires afterTextChanged at once;
		// IsSelected stays true so the dismiss that follows keeps the text.
		IsSetting = true;
		IsSelected = true;
		setText(text);
		dismissDropDown();
	}

	public void changeUrl(String kindId) {
		// For kindId "3" this gives "Inventory/CustomersData?kindId=3&n=", which ends at the name
		// parameter.
		url = baseUrl + "?kindId=" + kindId + "&n=";
	}

}
