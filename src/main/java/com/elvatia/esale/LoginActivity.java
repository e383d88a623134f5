/*
 * Signs the user in and opens the main screen. onCreate prefills the last username from the
 * "config" preferences. clickHandler saves that name, removes any stored password and posts the
 * username, password and device id to Account/Login. executeLogin reads the permission list and
 * the "guid,username" message. It builds an authorize code from the device id and guid, stores all
 * four values on MyApp, then starts MainActivity and closes itself. A failed login shows the
 * server message instead.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpPostAsyncTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Only used to prefill the field; clickHandler and executeLogin work with their own local
	 * username.
	 */
	String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		SharedPreferences sp = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		username = sp.getString("username", "");
		EditText etUsername = (EditText) this.findViewById(R.id.etUsername);
		etUsername.setText(username);
	}

	@SuppressLint("ShowToast")
	public void clickHandler(View view) throws JSONException {

		EditText etUsername = (EditText) this.findViewById(R.id.etUsername);
		EditText etPassword = (EditText) this.findViewById(R.id.etPassword);
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();

		SharedPreferences sharedPre = this.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		Editor editor = sharedPre.edit();
		editor.putString("username", username);
		// Only the username is persisted; any previously saved password is removed.
		editor.remove("password");
		editor.commit();

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// executeLogin reads the device id again, and both reads must agree for the authorize code
		// to match what was sent.
		String deviceId = tm.getDeviceId();

		JSONObject param = new JSONObject();
		param.put("username", username);
		param.put("password", password);
		param.put("deviceId", deviceId);

		HttpPostAsyncTask post = new HttpPostAsyncTask(this, "Account/Login",
				param, new HttpCallBack() {
					public void execute(JsonModel result) {
						executeLogin(result);
					}
				});
		post.setMsg("登录中...");
		post.execute();
	}

	@SuppressLint("ShowToast")
	private void executeLogin(JsonModel result) {
		if (result.status == 200) {
			ArrayList<String> list = new ArrayList<String>();
			try {
				// Each entry is a permission name. A JSON error stops reading, and the names
				// already read are still stored.
				for (int i = 0; i < result.list.length(); i++) {
					String p = result.list.getString(i);
					list.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The message must hold at least two comma-separated parts. For example, "abc,alice"
			// gives guid "abc" and user "alice"; a message with no comma throws on resultArr[1].
			String[] resultArr = result.msg.split(",");
			String loginGuid = resultArr[0];
			String username = resultArr[1];

			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// For example, device id "123" and guid "abc" encode "123:abc" as "MTIzOmFiYw==", with
			// NO_WRAP keeping it on one line.
			String authorizeCode = Base64.encodeToString(
					(deviceId + ":" + loginGuid)
							.getBytes(), Base64.NO_WRAP);
			MyApp app = MyApp.getInstance();
			app.setUsername(username);
			app.setLoginGuid(loginGuid);
			app.setAuthorizeCode(authorizeCode);
			app.setPermissions(list);
			
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP, together with finish below, keeps the login screen off the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loginGuid", loginGuid);
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), result.msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the text fields hides the keyboard; the event still reaches the default
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no menu entries appear.
		return true;
	}

}
