/*
 * Re-authenticates in place: it posts the same credentials and device id to Account/Login as the
 * full login screen. On success, executeLogin stores the guid, username, authorize code and
 * permissions on MyApp and just finishes, so the screen that started it resumes with updated
 * session data. Unlike the full login, it saves nothing to preferences and starts no other
 * activity.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

public class LoginDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_dialog);
	}

	@SuppressLint("ShowToast")
	public void clickHandler(View view) throws JSONException {

		EditText etUsername = (EditText) this.findViewById(R.id.etUsername);
		EditText etPassword = (EditText) this.findViewById(R.id.etPassword);
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is read again after login, so both reads must agree for the authorize code
		// to match.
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
				// Permission names collected before any JSON error are kept.
				for (int i = 0; i < result.list.length(); i++) {
					String p = result.list.getString(i);
					list.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Needs at least two comma-separated parts, "guid,username"; otherwise reading
			// resultArr[1] throws.
			String[] resultArr = result.msg.split(",");
			String loginGuid = resultArr[0];
			String username = resultArr[1];

			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// Base64 of "deviceId:guid" with no line breaks, built the same way as on the full
			// login screen.
			String authorizeCode = Base64.encodeToString(
					(deviceId + ":" + loginGuid)
							.getBytes(), Base64.NO_WRAP);
			MyApp app = MyApp.getInstance();
			app.setUsername(username);
			app.setLoginGuid(loginGuid);
			app.setAuthorizeCode(authorizeCode);
			app.setPermissions(list);
			
			// Finishing only closes this screen; the caller continues with the refreshed MyApp
			// values.
			finish();
		} else {
			Toast.makeText(getApplicationContext(), result.msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// A touch outside the fields hides the keyboard before the default touch handling.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
