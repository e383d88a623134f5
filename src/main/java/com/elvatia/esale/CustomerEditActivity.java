/*
 * Edits one customer, or creates a new one, in a full-screen form. onCreate starts independent GET
 * requests: one always fills the kind spinner, and one fills the text fields when the intent
 * carries a customerId extra. Both write customerKindId, so whichever reply arrives second applies
 * the spinner selection. The save button checks number and name, posts every field as JSON and, on
 * status 200, returns a CustomerModel in the launching intent with RESULT_OK. IsAdd is added when
 * the record was new, which is known because customerId stays 0 until a customer is loaded.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.model.CustomerModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerEditActivity extends Activity {

	private Spinner spiKind;
	EditText txtNumber;
	EditText txtName;
	EditText txtLinkman;
	EditText txtPhone;
	EditText txtMobile;
	EditText txtAddress;
	private SpinnerAdapter kindAdapter;

	/**
	 * 0 means a new customer. It is set from the intent extra first, then from the server reply.
	 */
	private int customerId;

	/**
	 * Set by the loaded customer or by the spinner selection, whichever comes last, and sent
	 * unchanged on save.
	 */
	private int customerKindId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customeredit);

		// Forces the window to fill the screen in both directions, whatever size the layout or
		// theme would give it.
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);

		initKind();
		txtNumber = (EditText) findViewById(R.id.txtNumber);
		txtName = (EditText) findViewById(R.id.txtName);
		txtLinkman = (EditText) findViewById(R.id.txtLinkman);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		initSaveBtn();

		Intent intent = getIntent();
		if (intent.hasExtra("customerId")) {
			// The extra arrives as a string such as "12", so it is parsed here; a non-numeric
			// value throws.
			customerId = Integer
					.parseInt(intent.getStringExtra("customerId"));
			String requestUrl = "Customer/GetCustomer/" + customerId;
			new HttpGetAsyncTask(this, requestUrl, new HttpCallBack() {
				@SuppressLint("ShowToast")
				@Override
				public void execute(JsonModel result) {
					if (result.status == 200) {
						try {
							customerId = result.data.getInt("CustomerId");
							customerKindId = result.data
									.getInt("CustomerKindId");
							// Covers the case where the kinds arrived first. If the spinner is
							// still empty, the check in the kinds callback applies the selection
							// later.
							spiKind.setSelection(kindAdapter
									.getPositionById(customerKindId + ""));
							txtNumber.setText(result.data.getString("Number"));
							txtName.setText(result.data.getString("Name"));
							txtLinkman.setText(result.data.getString("Linkman"));
							txtPhone.setText(result.data.getString("Phone"));
							txtMobile.setText(result.data.getString("Mobile"));
							txtAddress.setText(result.data.getString("Address"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// On any status other than 200 the form stays empty and only the server
						// message is shown.
						Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}).execute();
		}
	}

	private void initKind() {
		spiKind = (Spinner) findViewById(R.id.spiCustomerKind);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		kindAdapter = new SpinnerAdapter(this, items);
		spiKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
				// The kinds callback stored Id as a string, so it is parsed back to an int.
				customerKindId = Integer.parseInt(adapter.getItem(position)
						.get("Id").toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		String url = "Customer/KindsData";
		new HttpGetAsyncTask(this, url, new HttpCallBack() {
			@Override
			public void execute(JsonModel result) {
				if (result.status == 200) {
					try {
						HashMap<String, Object> map;
						for (int i = 0; i < result.list.length(); i++) {
							JSONObject jobj = result.list.getJSONObject(i);
							map = new HashMap<String, Object>();
							map.put("Id", jobj.getString("CustomerKindId"));
							map.put("Name", jobj.getString("Name"));
							kindAdapter.addItem(map);
						}
						// The adapter is attached only after every row is added, so the spinner
						// receives the full list at once.
						spiKind.setAdapter(kindAdapter);
						// A customerKindId above 0 means the customer reply came first, so its
						// kind is selected now that positions exist.
						if (customerKindId > 0) {
							spiKind.setSelection(kindAdapter
									.getPositionById(customerKindId + ""));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}

	private void initSaveBtn() {
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					clickHandler();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("ShowToast")
	private void clickHandler() throws JSONException {
		String number = txtNumber.getText().toString();
		String name = txtName.getText().toString();
		String linkman = txtLinkman.getText().toString();
		String phone = txtPhone.getText().toString();
		String mobile = txtMobile.getText().toString();
		String address = txtAddress.getText().toString();

		// Number and name are required. Whitespace-only input counts as empty and stops the save
		// with a toast.
		if (number.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入客户编号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (name.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入客户名称", Toast.LENGTH_SHORT).show();
			return;
		}

		JSONObject param = new JSONObject();
		// A new record is sent with CustomerId 0; an existing one keeps the id it was loaded with.
		param.put("CustomerId", customerId);
		param.put("CustomerKindId", customerKindId);
		param.put("Number", number);
		param.put("Name", name);
		param.put("Linkman", linkman);
		param.put("Phone", phone);
		param.put("Mobile", mobile);
		param.put("Address", address);

		HttpPostAsyncTask post = new HttpPostAsyncTask(this,
				"Customer/CustomerEdit", param, new HttpCallBack() {
					@Override
					public void execute(JsonModel result) throws JSONException {
						if (result.status == 200) {
							CustomerModel model = new CustomerModel();
							model.setCustomerId(result.data
									.getInt("CustomerId"));
							model.setCustomerKindId(result.data
									.getInt("CustomerKindId"));
							model.setName(result.data.getString("Name"));
							model.setNumber(result.data.getString("Number"));
							model.setLinkman(result.data.getString("Linkman"));
							model.setMobile(result.data.getString("Mobile"));
							model.setPhone(result.data.getString("Phone"));
							model.setAddress(result.data.getString("Address"));
							// The launching intent is reused as the result, so extras it already
							// carries, such as customerId, go back as well.
							Intent intent = getIntent();
							// Only a record that started as new gets IsAdd, which the list screen
							// uses to insert a row instead of replacing one.
							if (customerId == 0) {
								customerId = model.getCustomerId();
								intent.putExtra("IsAdd", "1");
							}
							// The list screen reads this extra back with getSerializableExtra.
							intent.putExtra("CustomerModel", model);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(getApplicationContext(),
									result.msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
		post.execute();
	}
}
