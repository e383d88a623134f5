/*
 * Gives every screen that extends it an action-bar Up arrow that closes the screen, and reads the
 * session's loginGuid from the launching intent before the subclass builds its views.
 */
package com.elvatia.esale;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Screens with an action bar. Up is shown and Home closes the screen; loginGuid comes from the
 * "loginGuid" extra that callers pass.
 */
public class BaseActivity extends Activity {
	protected ActionBar actionBar;
	public String loginGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the caller passed no "loginGuid" extra; subclasses must cope with that
		// themselves.
		loginGuid = getIntent().getStringExtra("loginGuid");
		actionBar = getActionBar();
		// getActionBar() returns null for a theme without an action bar, and this line would then
		// throw.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
