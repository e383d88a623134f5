/*
 * Exercises the purchase order flow end to end through the app's screens. It covers entering goods
 * lines in PurchaseGoodsEditDialog, then saving, listing, reopening, updating and deleting orders.
 * It also covers storing an order's goods into storage spaces, after which stock rises and the
 * order locks. saveOrder builds the same two-line order for the later tests. openDialog and
 * addLine go through the edit screen's add button and take the dialog shown last.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PurchaseJobTest extends JobTest {

	/**
	 * Takes whatever dialog was shown last, so it must be called right after the add click.
	 */
	private static PurchaseGoodsEditDialog openDialog(PurchaseEditActivity edit) throws Exception {
		click(edit, "添加");
		return (PurchaseGoodsEditDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills one line in the dialog's field order: goods by suggestion text, then colour code,
	 * quantity and price. The dialog's own add button confirms the line.
	 */
	private static void addLine(PurchaseEditActivity edit, String goods, String colorCode, String qty, String price)
			throws Exception {
		PurchaseGoodsEditDialog dialog = openDialog(edit);
		suggest(dialog.autoComplete, goods);
		((TextView) dialog.findViewById(R.id.colorCode)).setText(colorCode);
		((TextView) dialog.findViewById(R.id.qty)).setText(qty);
		((TextView) dialog.findViewById(R.id.price)).setText(price);
		click(dialog.getWindow().getDecorView(), "添加");
	}

	/** A saved order of two lines: 10 of A001 C01 at 3.0 and 4 of A002 D01 at 5.0, total typed as 48. */
	private PurchaseEditActivity saveOrder(MainActivity main) throws Exception {
		cell(main, "购货单");
		PurchaseEditActivity edit = next(main, PurchaseEditActivity.class);
		// Saving with no lines is refused first (请添加商品, add goods).
		click(edit, "保存");
		assertEquals("请添加商品", toast());
		addLine(edit, "纯棉", "C01", "10", "3");
		addLine(edit, "涤纶", "D01", "4", "5");
		ListView goods = (ListView) edit.findViewById(R.id.list_goods);
		// The view at position 3 shows the quantity 14, the two lines' 10 + 4. The total fills
		// itself as 10 × 3 + 4 × 5 = 50.0.
		assertEquals("14", ((TextView) goods.getAdapter().getView(3, null, goods).findViewById(R.id.qtyItem)).getText().toString());
		assertEquals("50.0", text(edit, R.id.total));
		// An emptied total is refused (请输入金额). A typed 48, below the computed 50, is then accepted
		// and kept, as the reopened order later shows.
		type(edit, R.id.total, "");
		click(edit, "保存");
		assertEquals("请输入金额", toast());
		type(edit, R.id.total, "48");
		click(edit, "保存");
		assertEquals("保存成功", toast());
		return edit;
	}

	@Test
	public void goodsDialogFillsTheAmountAndRefusesMissingFieldsInOrder() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "购货单");
		PurchaseEditActivity edit = next(main, PurchaseEditActivity.class);
		PurchaseGoodsEditDialog dialog = openDialog(edit);
		View root = dialog.getWindow().getDecorView();
		// Each click stops at the first field still missing, in this order: goods, colour code,
		// quantity, price, amount.
		click(root, "添加");
		assertEquals("请选择商品", toast());
		suggest(dialog.autoComplete, "纯棉");
		// Picking 纯棉 fills the unit and replaces the typed text with the full label: number, name,
		// then "_" and the spec.
		assertEquals("米", ((TextView) dialog.findViewById(R.id.unit)).getText().toString());
		assertEquals("A001 纯棉布_150cm", dialog.autoComplete.getText().toString());
		click(root, "添加");
		assertEquals("请输入色号", toast());
		((TextView) dialog.findViewById(R.id.colorCode)).setText("C01");
		click(root, "添加");
		assertEquals("请输入数量", toast());
		((TextView) dialog.findViewById(R.id.qty)).setText("3");
		click(root, "添加");
		assertEquals("请输入单价", toast());
		((TextView) dialog.findViewById(R.id.price)).setText(".");
		click(root, "添加");
		assertEquals("请输入单价", toast());
		((TextView) dialog.findViewById(R.id.price)).setText("2.5");
		// 3 × 2.5 = 7.5 fills the amount as soon as the price is typed. It is then emptied to
		// reach the last check.
		assertEquals("7.5", ((TextView) dialog.findViewById(R.id.amount)).getText().toString());
		((TextView) dialog.findViewById(R.id.amount)).setText("");
		click(root, "添加");
		assertEquals("请输入金额", toast());
		// A refused line never closes the dialog.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void orderIsSavedListedReopenedAndUpdated() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		PurchaseEditActivity edit = saveOrder(main);
		// A second save of the same order must update it, not add another: the list below still
		// holds one row.
		click(edit, "保存");

		cell(main, "购货单记录");
		PurchaseActivity orders = next(main, PurchaseActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.list_purchase);
		assertEquals(1, count(list));
		// 未入库 (not stored) is the state a new order is given.
		assertEquals("未入库", ((TextView) row(list, 0).findViewById(R.id.stateItem)).getText().toString());

		click(orders, "修改");
		// Edit with no row picked is refused.
		assertEquals("请选择一条记录", toast());
		pick(list, 1);
		click(orders, "修改");
		PurchaseEditActivity reopened = next(orders, PurchaseEditActivity.class);
		// The reopened order shows the typed total 48.0 rather than the computed 50, along with
		// both lines. Still unstored, it can be saved again.
		assertEquals("48.0", text(reopened, R.id.total));
		assertEquals(2, count((ListView) reopened.findViewById(R.id.list_goods)));
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.btnSave).getVisibility());
		date(reopened, R.id.deliveryDate, 2030, 1, 5);
		click(reopened, "保存");
		// The changed delivery date shows on the list row at once, in year-month-day form without
		// zero padding.
		assertEquals("2030-1-5", ((TextView) shown(list, 0).findViewById(R.id.deliveryDateItem)).getText().toString());

		// Filtering on yesterday alone must leave no rows, since the order was saved today. The
		// text is built in the same unpadded form, with the month plus one because Calendar counts
		// months from 0.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String day = yesterday.get(Calendar.YEAR) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-"
				+ yesterday.get(Calendar.DAY_OF_MONTH);
		((TextView) orders.findViewById(R.id.startDate)).setText(day);
		((TextView) orders.findViewById(R.id.endDate)).setText(day);
		click(orders, "查询");
		assertEquals(0, count(list));
	}

	@Test
	public void deleteAsksThenRemovesTheOrder() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		cell(main, "购货单记录");
		PurchaseActivity orders = next(main, PurchaseActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.list_purchase);
		click(orders, "删除");
		assertEquals("请选择一条记录", toast());
		pick(list, 1);
		click(orders, "删除");
		// Deletion is asked about first. The row goes at once, and a fresh query shows it is gone
		// from the back end too.
		confirm();
		assertEquals("删除成功", toast());
		assertEquals(0, count(list));
		click(orders, "查询");
		assertEquals(0, count(list));
	}

	@Test
	public void storingPutsTheGoodsIntoTheSpacesAndLocksTheOrder() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		cell(main, "购货入库");
		PurchaseInListActivity inList = next(main, PurchaseInListActivity.class);
		ListView list = (ListView) inList.findViewById(R.id.list_purchase);
		// Position 0 selects no order, which hides the store button.
		pick(list, 0);
		assertEquals(View.GONE, inList.findViewById(R.id.btnIn).getVisibility());
		pick(list, 1);
		click(inList, "入库");
		PurchaseInActivity in = next(inList, PurchaseInActivity.class);
		click(in, "保存");
		// Saving before any line has spaces set is refused.
		assertEquals("请设置每个商品的货位", toast());

		ListView goods = (ListView) in.findViewById(R.id.list_goods);
		// Each of the two lines puts qty − 1 into P-1 and 1 into P-2. For example, the 10-piece
		// line puts 9 in P-1 and 1 in P-2.
		for (int i = 0; i < 2; i++) {
			row(goods, i).findViewById(R.id.operItem).performClick();
			// The spaces screen is built by hand from the intent the line's button started for a
			// result. Building it this way lets it be recreated below.
			ActivityController<StorageSpaceInActivity> screen = Robolectric.buildActivity(StorageSpaceInActivity.class,
					shadowOf(in).peekNextStartedActivityForResult().intent).setup();
			StorageSpaceInActivity spaces = screen.get();
			int qty = Integer.parseInt((String) page(spaces, "getQty"));
			page(spaces, "setData", "P-1", qty - 1);
			// turning the device keeps the rows set so far
			spaces = screen.recreate().get();
			page(spaces, "setData", "P-2", 1);
			// Both rows survive the recreation, since their sum equals the line's quantity.
			assertEquals(String.valueOf(qty), page(spaces, "getDataQty"));
			page(spaces, "setSpace");
			returnResult(in, spaces);
		}
		// The first line's button now lists its spaces, joined by a comma.
		assertEquals("P-1,P-2", ((TextView) row(goods, 0).findViewById(R.id.operItem)).getText().toString());
		click(in, "保存");
		assertTrue(in.isFinishing());
		// Storing finishes the screen, marks the list row 已入库 (stored) and turns the button into
		// 查看 (view).
		assertEquals("已入库", ((TextView) shown(list, 0).findViewById(R.id.stateItem)).getText().toString());
		assertEquals("查看", text(inList, R.id.btnIn));

		// the stock is there, and the stored order can no longer change
		type(main, R.id.editText1, "纯棉");
		click(main, "查询");
		InventoryActivity inventory = next(main, InventoryActivity.class);
		// 75 is the 65 of A001 C01 that StockJobTest reads before any order, plus the 10 just
		// stored.
		assertEquals("75", ((TextView) row((ListView) inventory.findViewById(R.id.list_goods), 0)
				.findViewById(R.id.qtyItem)).getText().toString());
		row((ListView) inventory.findViewById(R.id.list_goods), 0).findViewById(R.id.operItem).performClick();
		StorageSpaceActivity spaces = next(inventory, StorageSpaceActivity.class);
		assertTrue(new JSONArray((String) page(spaces, "getDatas")).toString().contains("\"SpaceName\":\"P-1\""));

		cell(main, "购货单记录");
		PurchaseActivity orders = next(main, PurchaseActivity.class);
		pick((ListView) orders.findViewById(R.id.list_purchase), 1);
		click(orders, "修改");
		PurchaseEditActivity locked = next(orders, PurchaseEditActivity.class);
		// The stored order reopens with save and add hidden. Deleting it is refused with the state
		// the back end recorded when storing it.
		assertEquals(View.GONE, locked.findViewById(R.id.btnSave).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.btnAdd).getVisibility());
		click(orders, "删除");
		confirm();
		assertEquals("删除失败:单据已入库，不能删除", toast());
	}
}
