/*
 * Turns the text field into a server-backed goods picker that requests suggestions as the user
 * types. Each user edit at or above the threshold cancels the pending request and starts a new
 * HttpGetAsyncTask. Its callback parses the returned rows into maps, and httpCallback installs a
 * fresh AutoCompleteAdapter whose clicks go to the callback from setClickCallBack. The IsSetting
 * and IsSelected flags let setShowText write text without starting a search. On API 17 and above,
 * they also decide whether closing the dropdown clears the field.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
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

public class GoodsAutoComplete extends AutoCompleteTextView {

	private Context context;
	private String url;
	/**
	 * True only from a setShowText call until the next user edit; the dismiss listener keeps the
	 * text only while this is true.
	 */
	private Boolean IsSelected = false;
	/**
	 * One-shot flag: it makes afterTextChanged skip exactly the change caused by setShowText.
	 */
	private Boolean IsSetting = false;
	/**
	 * Set by httpCallback to whether the last response held at least one real row.
	 */
	private Boolean matched = false;
	/**
	 * Replaced by a new list on every response, so old suggestions never mix with new ones.
	 */
	private List<HashMap<String, Object>> suggest;
	private AdapterClickCallBack callBack;
	private AdapterClickCallBack clearTextCallBack;
	private AutoCompleteAdapter aAdapter;
	HttpGetAsyncTask getJsonTask;
	HttpCallBack getJsonCallback;

	public GoodsAutoComplete(Context context) {
		super(context);
		init(context);
	}

	public GoodsAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GoodsAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {

		this.context = context;
		// The encoded search text is handed to the task's execute call, not concatenated here.
		url = "Inventory/GoodsData?n=";
		getJsonCallback = new HttpCallBack() {
			public void execute(JsonModel result) throws JSONException {

				JSONArray jArray = result.list;
				suggest = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jobj = jArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("GoodsId", jobj.getString("GoodsId"));
					map.put("Goods", jobj.getString("Goods"));
					map.put("Unit", jobj.getString("Unit"));
					// Name repeats Goods; the no-match placeholder also carries only GoodsId and
					// Name, so both kinds of row share that key.
					map.put("Name", jobj.getString("Goods"));
					map.put("Transform", jobj.getString("Transform"));
					map.put("IsVirtual", jobj.getString("IsVirtual"));
					suggest.add(map);
				}
				httpCallback();
			}
		};

		setTextChangedCallback();

		// setOnDismissListener exists only from API 17 (JELLY_BEAN_MR1), so older devices never
		// clear the text on dismiss.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (!IsSelected) {
						GoodsAutoComplete.this.setText("");
						if (clearTextCallBack != null)
							clearTextCallBack.OnClick(null);
					}
				}
			});
		}
	}

	@SuppressLint("DefaultLocale")
	private void setTextChangedCallback() {
		this.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable editable) {
				// Resetting here lets the next real keystroke search again.
				if (IsSetting) {
					IsSetting = false;
					return;
				}
				// Any user edit drops the earlier selection, so a later dismiss clears the field.
				IsSelected = false;
				String s = editable.toString();
				// With the default threshold of 2, typing "a" sends nothing and "ab" sends a
				// request.
				if (s.length() >= GoodsAutoComplete.this.getThreshold()) {
					// Stopping the earlier task means only the request for the latest text should
					// deliver suggestions.
					if (getJsonTask != null) {
						getJsonTask.cancel(true);
					}
					getJsonTask = new HttpGetAsyncTask(context, url, getJsonCallback);
					getJsonTask.setMsg(null);
					getJsonTask.execute(Uri.encode(s));
				}
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void httpCallback() {

		// An empty result becomes one placeholder row whose GoodsId is the integer 0, while real
		// rows hold strings.
		if (suggest.size() == 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("GoodsId", 0);
			map.put("Name", "没有匹配的选项");
			suggest.add(map);
			matched = false;
		} else {
			matched = true;
		}

		// setClickCallBack must be called before any suggestion is clicked, because the forwarded
		// call reads callBack directly.
		aAdapter = new AutoCompleteAdapter(getContext(), suggest,
				new AdapterClickCallBack() {
					@Override
					public void OnClick(HashMap<String, Object> map) {
						callBack.OnClick(map);
					}
				});
		this.setAdapter(aAdapter);
		aAdapter.notifyDataSetChanged();
	}

	public void setClickCallBack(AdapterClickCallBack callBack) {
		this.callBack = callBack;
	}

	public void setClearTextCallBack(AdapterClickCallBack clearTextCallBack) {
		this.clearTextCallBack = clearTextCallBack;
	}

	/**
	 * The flags must be set before setText, since the watcher runs during that call.
	 * dismissDropDown then fires onDismiss, which sees IsSelected true and keeps the text.
	 */
	public void setShowText(CharSequence text) {
		IsSetting = true;
		IsSelected = true;
		setText(text);
		dismissDropDown();
	}

}
