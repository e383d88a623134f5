/*
 * Checks that the launcher entry declared in the manifest opens the login screen with the last
 * saved user name already filled in. It seeds the "config" preferences, resolves the launcher
 * intent, and builds whatever activity the intent resolves to.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherOpensLoginFormWithLastUserName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the name is stored before the activity reads it.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("username", "wang").commit();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
		assertNotNull(info);
		Class<?> cls = Class.forName(info.activityInfo.name);
		// asSubclass throws ClassCastException when the launcher activity is not a LoginActivity,
		// which fails the test early.
		LoginActivity activity = (LoginActivity) Robolectric.buildActivity(cls.asSubclass(LoginActivity.class),
				launch).setup().get();

		assertEquals("wang", ((EditText) activity.findViewById(R.id.etUsername)).getText().toString());
		assertNotNull(activity.findViewById(R.id.etPassword));
	}
}
