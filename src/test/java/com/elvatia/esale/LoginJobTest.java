package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class LoginJobTest extends JobTest {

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
		assertEquals(Arrays.asList("销售单", "销售单记录", "客户管理"), cells(main));
		assertEquals(View.GONE, main.findViewById(R.id.btnSerach).getVisibility());

		main = signIn("admin", "admin123");
		assertEquals(13, cells(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnSerach).getVisibility());
	}

	@Test
	public void wrongPasswordStaysOnLoginWithTheServersMessage() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.etUsername, "admin");
		type(login, R.id.etPassword, "wrong");
		click(login, "登录");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("用户名或密码错误", toast());
	}
}
