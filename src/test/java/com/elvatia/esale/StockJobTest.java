/*
 * Checks the stock screens against the back end's stock. It covers searching goods by name,
 * opening the spaces that hold them, and the warning list. It also covers transfers between
 * spaces: the read-only view of a saved one, and the refusal of a move larger than the space
 * holds. Space and transfer pages are read and filled through page calls on their activities.
 * Transfer screens are opened with forResult and closed with returnResult.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StockJobTest extends JobTest {

	@Test
	public void searchListsStockAndOpensItsSpaces() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		type(main, R.id.editText1, "纯棉");
		click(main, "查询");
		InventoryActivity inventory = next(main, InventoryActivity.class);
		ListView list = (ListView) inventory.findViewById(R.id.list_goods);
		// There are two rows for 纯棉 because the back end sums stock per storage, goods and colour
		// code in first-seen order. It skips rows that hold nothing.
		assertEquals(2, count(list));
		View first = row(list, 0);
		assertEquals("C01", ((TextView) first.findViewById(R.id.ccodeItem)).getText().toString());
		assertEquals("65", ((TextView) first.findViewById(R.id.qtyItem)).getText().toString());

		first.findViewById(R.id.operItem).performClick();
		StorageSpaceActivity spaces = next(inventory, StorageSpaceActivity.class);
		assertEquals("file:///android_asset/storagesapce.htm", shadowOf(spaces.webView).getLastLoadedUrl());
		JSONArray rows = new JSONArray((String) page(spaces, "getDatas"));
		// Three space rows come back, the first being A-1 with 40.
		assertEquals(3, rows.length());
		assertEquals("A-1", rows.getJSONObject(0).getString("SpaceName"));
		assertEquals(40, rows.getJSONObject(0).getInt("Quantity"));

		type(inventory, R.id.editText1, "没有这种布");
		click(inventory, "查询");
		// A name no goods contains gives an empty list, not an error.
		assertEquals(0, count(list));
	}

	@Test
	public void searchTextWithASpaceReachesTheBackEnd() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		// The back end's query parsing keeps "+" as "+". The name therefore matches only if the
		// app sends the space percent-encoded.
		type(main, R.id.editText1, "亚麻 布");
		click(main, "查询");
		ListView list = (ListView) next(main, InventoryActivity.class).findViewById(R.id.list_goods);
		assertEquals(1, count(list));
		assertEquals("亚麻 布", ((TextView) row(list, 0).findViewById(R.id.nameItem)).getText().toString());
	}

	@Test
	public void warningsListGoodsUnderTheirLevel() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "库存报警");
		WarningActivity warning = next(main, WarningActivity.class);
		ListView list = (ListView) warning.findViewById(R.id.list_goods);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, count(list));
		// The label joins number and name. 12 lies under that goods' warning level within its own
		// storage.
		assertEquals("A002 涤纶布", ((TextView) row(list, 0).findViewById(R.id.nameItem)).getText().toString());
		assertEquals("12", ((TextView) row(list, 0).findViewById(R.id.qtyItem)).getText().toString());
	}

	private TransfersEditActivity newTransfer(TransfersListActivity transfers) throws Exception {
		click(transfers, "新增");
		return forResult(transfers, TransfersEditActivity.class);
	}

	@Test
	public void transferMovesStockAndHeadsTheList() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "库存调拨");
		TransfersListActivity transfers = next(main, TransfersListActivity.class);
		TransfersEditActivity edit = newTransfer(transfers);
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spiStorage)).getCount());

		click(edit, "新增");
		StorageSpaceTransActivity line = forResult(edit, StorageSpaceTransActivity.class);
		// getInvs lists the chosen storage's stock per goods and space.
		JSONArray invs = new JSONArray((String) page(line, "getInvs"));
		JSONObject a1 = invs.getJSONObject(0);
		assertEquals("A-1", a1.getString("SpaceName"));
		page(line, "setData", a1.getInt("GoodsId"), a1.getString("Goods"), "A-1", "C-9", 30);
		returnResult(edit, line);
		assertEquals(1, count((ListView) edit.findViewById(R.id.list_goods)));

		click(edit, "保存");
		assertTrue(edit.isFinishing());
		// The edit screen's result goes back to the list. The list then shows the new transfer
		// first, with the name of the user who saved it.
		returnResult(transfers, edit);
		ListView list = (ListView) transfers.findViewById(R.id.list_transfer);
		assertEquals("王经理", ((TextView) row(list, 0).findViewById(R.id.operItem)).getText().toString());

		// the stock moved: the next transfer sees 10 left in A-1 and 30 in C-9
		edit = newTransfer(transfers);
		click(edit, "新增");
		line = forResult(edit, StorageSpaceTransActivity.class);
		invs = new JSONArray((String) page(line, "getInvs"));
		assertEquals(10, invs.getJSONObject(0).getInt("Quantity"));
		// C-9 comes last because the back end appends a space it had not seen to the end of its
		// stock, and the rows keep first-seen order.
		assertEquals("C-9", invs.getJSONObject(invs.length() - 1).getString("SpaceName"));
		assertEquals(30, invs.getJSONObject(invs.length() - 1).getInt("Quantity"));
	}

	@Test
	public void savedTransferOpensReadOnly() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "库存调拨");
		TransfersListActivity transfers = next(main, TransfersListActivity.class);
		click(transfers, "查看");
		// 查看 with no row picked is refused.
		assertEquals("请选择一条记录", toast());

		TransfersEditActivity edit = newTransfer(transfers);
		click(edit, "保存");
		// An empty transfer is refused with the text the back end uses when no lines are sent.
		assertEquals("请设置划拨商品", toast());
		((Spinner) edit.findViewById(R.id.spiStorage)).setSelection(1, false);
		click(edit, "新增");
		StorageSpaceTransActivity line = forResult(edit, StorageSpaceTransActivity.class);
		// Goods 3 moves 5 from M-1 to M-2 in the second storage.
		page(line, "setData", 3, "B001 纽扣", "M-1", "M-2", 5);
		returnResult(edit, line);
		click(edit, "保存");
		returnResult(transfers, edit);

		ListView list = (ListView) transfers.findViewById(R.id.list_transfer);
		pick(list, 1);
		click(transfers, "查看");
		TransfersEditActivity view = forResult(transfers, TransfersEditActivity.class);
		Spinner storage = (Spinner) view.findViewById(R.id.spiStorage);
		assertFalse(storage.isEnabled());
		assertEquals("门店仓", ((HashMap<?, ?>) storage.getSelectedItem()).get("Name"));
		assertEquals(View.GONE, view.findViewById(R.id.btnAdd).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.btnSave).getVisibility());
		View saved = row((ListView) view.findViewById(R.id.list_goods), 0);
		assertEquals("查看", ((TextView) saved.findViewById(R.id.operItem)).getText().toString());
		saved.findViewById(R.id.operItem).performClick();
		StorageSpaceTransActivity shown = forResult(view, StorageSpaceTransActivity.class);
		// A saved transfer opens its own read-only page.
		assertEquals("file:///android_asset/storagesapcetranview.htm", shadowOf(shown.webView).getLastLoadedUrl());
		JSONObject data = new JSONObject((String) page(shown, "getData"));
		assertEquals("M-2", data.getString("toSpace"));
		assertEquals(5, data.getInt("qty"));
	}

	@Test
	public void transferRefusesMoreThanTheSpaceHolds() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "库存调拨");
		TransfersListActivity transfers = next(main, TransfersListActivity.class);
		TransfersEditActivity edit = newTransfer(transfers);
		click(edit, "新增");
		StorageSpaceTransActivity line = forResult(edit, StorageSpaceTransActivity.class);
		// 13 of A002 is asked from B-1.
		page(line, "setData", 2, "A002 涤纶布", "B-1", "B-2", 13);
		returnResult(edit, line);
		click(edit, "保存");
		// The back end compares against all of that goods' stock in B-1, whatever its colour code.
		// It rejects the whole transfer before moving anything, so the screen stays open.
		assertFalse(edit.isFinishing());
		assertEquals("货位 B-1 库存不足", toast());
	}
}
