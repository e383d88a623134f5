/*
 * Builds the home grid from the permissions stored on MyApp at login. Three parallel arrays
 * describe the thirteen possible functions. Only entries whose name appears in the permission list
 * are added, and blank cells then pad the grid to at least twelve. A search box opens
 * InventoryActivity with the typed name and is hidden without the inventorySearch permission. The
 * menu exit item and two back presses within 800 ms both end the process, and an update check runs
 * on every creation.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.MainAdapter;
import com.elvatia.esale.util.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity {

	private TextView version;
	private String[] names = null;
	private String[] texts = null;
	private int[] images = null;
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always toast.
	 */
	private long firstTime = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		actionBar.setDisplayHomeAsUpEnabled(false);

		final List<String> permissions = MyApp.getInstance().getPermissions();
		// images, texts and names are read by the same index i, so all three must keep the same
		// length (13) and order.
		images = new int[] { R.drawable.icon_storage, R.drawable.icon_warning,
				R.drawable.icon_out, R.drawable.icon_in,
				R.drawable.icon_in_list, R.drawable.icon_in_list,
				R.drawable.icon_out, R.drawable.icon_out_list,
				R.drawable.icon_out_list, R.drawable.icon_out_list,
				R.drawable.icon_out_list, R.drawable.icon_storage,
				R.drawable.icon_in_list };
		texts = new String[] { "库存查询", "库存报警", "销售明细", "购货单", "购货单记录",
				"购货入库", "销售单", "销售单记录", "销售出库", "销单收款", "销单审核",
				"库存调拨", "客户管理" };
		names = new String[] { "inventorySearch", "inventoryWarning",
				"salesDetail", "purchaseOrder", "purchaseOrderList",
				"purchaseOrderInList", "salesOrder", "salesOrderList",
				"salesOrderOutList", "salesOrderPayList", "salesOrderValidList",
				"transfersList", "customerList" };

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < names.length; i++) {
			// Names must match permission strings exactly, as List.contains compares with equals.
			if (permissions.contains(names[i])) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("itemImage", images[i]);
				map.put("itemText", texts[i]);
				map.put("itemName", names[i]);
				lstImageItem.add(map);
			}
		}

		// Pad the grid with empty cells up to 12 entries
		int lstCount = lstImageItem.size();
		// For example, 5 permitted entries get 7 blank cells. If all 13 are permitted, 12 - 13 is
		// negative, no padding is added and the grid has 13 cells.
		for (int i = 0; i < 12 - lstCount; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", 0);
			map.put("itemText", "");
			map.put("itemName", "");
			lstImageItem.add(map);
		}
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		MainAdapter adapter = new MainAdapter(this, lstImageItem);
		gridview.setAdapter(adapter);
		final EditText editText = (EditText) findViewById(R.id.editText1);
		Button btnSerach = (Button) findViewById(R.id.btnSerach);
		btnSerach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editText.getText().toString();
				Intent intent = new Intent(MainActivity.this,
						InventoryActivity.class);
				intent.putExtra("loginGuid", loginGuid);
				intent.putExtra("name", name);
				startActivity(intent);
			}
		});

		// The search shortcut follows the same permission as the grid's first entry, so without it
		// both box and button are removed.
		Boolean hasInventory = permissions.contains("inventorySearch");
		if (!hasInventory) {
			editText.setVisibility(View.GONE);
			btnSerach.setVisibility(View.GONE);
		}

		version = (TextView) this.findViewById(R.id.version);
		version.setText(this.getString(R.string.version));

		// Runs each time this activity is created, not once per login.
		UpdateManager mUpdateManager = new UpdateManager(this);
		mUpdateManager.checkUpdateInfo();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the value onOptionsItemSelected checks for exit.
		menu.add(Menu.NONE, 0, 0, "退出").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is not handled here; up navigation is already disabled in onCreate.
		if (item.getItemId() == android.R.id.home) {
			return false;
		}
		switch (item.getItemId()) {
		case 0:
			// Ends the whole process instead of only finishing this activity.
			System.exit(0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// For example, a press at t=1000 ms shows the toast and stores 1000. A press at 1500
			// ms (500 ≤ 800) exits, while one at 2000 ms (1000 > 800) toasts again and resets the
			// time.
			if (secondTime - firstTime > 800) {
				Toast.makeText(getApplicationContext(),
						R.string.RepeatBackKeyToExit, Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				System.exit(0);
			}
		}
		// Keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
