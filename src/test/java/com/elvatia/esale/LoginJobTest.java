/*
 * Checks sign-in as seen through the app's screens against the running back end. It covers which
 * function cells each user's permissions open, renewing an expired session through the login
 * dialog, the offer of a newer version, and a refused password. Each test drives activities with
 * the JobTest helpers and reads the outcome from views, toasts and started intents.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginJobTest extends JobTest {

	/**
	 * Reads each grid cell's text from the adapter's HashMap item under "itemText". Cells whose
	 * text is empty are left out, so only cells that name a function are compared.
	 */
	private static List<String> cells(MainActivity main) {
		ListAdapter adapter = ((GridView) main.findViewById(R.id.gridview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object name = ((HashMap<?, ?>) adapter.getItem(i)).get("itemText");
			if (!name.equals(""))
				names.add(name.toString());
		}
		return names;
	}

	@Test
	public void userSeesExactlyThePermittedFunctions() throws Exception {
		MainActivity main = signIn("clerk", "clerk123");
		// The clerk gets exactly these three cells, in grid order, and the search button is
		// hidden. The admin below gets all 13 cells and the button.
		assertEquals(Arrays.asList("销售单", "销售单记录", "客户管理"), cells(main));
		assertEquals(View.GONE, main.findViewById(R.id.btnSerach).getVisibility());

		main = signIn("admin", "admin123");
		assertEquals(13, cells(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnSerach).getVisibility());
	}

	@Test
	public void lostSessionIsRenewedThroughTheLoginDialog() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		// After the restart, the session the app holds is unknown to the back end, so the next
		// call is refused.
		restartBackend("stubs/seed.json");
		cell(main, "库存报警");
		WarningActivity warning = next(main, WarningActivity.class);
		// 验证失败 is the toast for the refused call. The warning screen then hands over to the login
		// dialog.
		assertEquals("验证失败", toast());
		LoginDialogActivity dialog = next(warning, LoginDialogActivity.class);
		type(dialog, R.id.etUsername, "admin");
		type(dialog, R.id.etPassword, "admin123");
		click(dialog, "登录");
		// A successful login finishes the dialog. The renewed session then lets the warning list
		// load its one row.
		assertTrue(dialog.isFinishing());

		cell(main, "库存报警");
		warning = next(main, WarningActivity.class);
		assertEquals(1, count((ListView) warning.findViewById(R.id.list_goods)));
	}

	@Test
	public void newerVersionIsOfferedForDownload() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8);
		Path newer = Files.createTempFile("seed", ".json");
		Files.write(newer, seed.replace("\"Version\": \"1.0\"", "\"Version\": \"1.10\"").getBytes(StandardCharsets.UTF_8));
		restartBackend(newer.toString());
		MainActivity main = signIn("admin", "admin123");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the offer must start a VIEW intent for the download address.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8089/download/esale-1.0.apk", download.getDataString());
	}

	@Test
	public void wrongPasswordStaysOnLoginWithTheServersMessage() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.etUsername, "admin");
		type(login, R.id.etPassword, "wrong");
		click(login, "登录");
		// No screen is started. The toast carries the message the back end's login returns when no
		// user matches both name and password.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("用户名或密码错误", toast());
	}
}
