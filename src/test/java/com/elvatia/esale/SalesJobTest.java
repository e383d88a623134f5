/*
 * Drives the sales order flow through the app's screens. It covers entering an order with its
 * customer, saler and goods lines, then listing, editing and deleting it. It also covers taking
 * stock out of spaces, paging the order details, recording payment, and setting and clearing
 * validation. saveOrder enters the one order most tests start from. postOrder adds further orders
 * straight through HttpPostAsyncTask, bypassing the screens.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvatia.esale.util.HttpPostAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SalesJobTest extends JobTest {

	/**
	 * settle follows the change so the work set off by the new selection has run before the next
	 * check.
	 */
	private static void select(android.app.Activity activity, int spinner, int position) throws Exception {
		((Spinner) activity.findViewById(spinner)).setSelection(position, false);
		settle();
	}

	/**
	 * A null goods leaves the dialog empty, so the empty case can be tried.
	 */
	private static SalesGoodsEditDialog addLine(SalesEditActivity edit, String goods) throws Exception {
		click(edit, "添加");
		SalesGoodsEditDialog dialog = (SalesGoodsEditDialog) ShadowDialog.getLatestDialog();
		if (goods != null)
			suggest(dialog.autoComplete, goods);
		return dialog;
	}

	/**
	 * A colourCode position of 0 leaves the colour-code spinner untouched, as for goods that have
	 * no codes.
	 */
	private static void fill(SalesGoodsEditDialog dialog, int colorCode, String qty, String price) throws Exception {
		if (colorCode > 0) {
			dialog.spiColorCode.setSelection(colorCode, false);
			settle();
		}
		((TextView) dialog.findViewById(R.id.qty)).setText(qty);
		((TextView) dialog.findViewById(R.id.price)).setText(price);
		click(dialog.getWindow().getDecorView(), "添加");
	}

	/** 华美服装 (wholesale) buys 50 of A001 C01 at 2 and a delivery (virtual) at 10, less 5; saler 张业务. */
	private SalesEditActivity saveOrder(MainActivity main) throws Exception {
		cell(main, "销售单");
		SalesEditActivity edit = next(main, SalesEditActivity.class);
		select(edit, R.id.spiKind, 1);
		// Picking the customer fills its linkman and address.
		suggest((AutoCompleteTextView) edit.findViewById(R.id.autoCustomer), "华美");
		assertEquals("赵先生", text(edit, R.id.linkman));
		assertEquals("北京路1号", text(edit, R.id.address));
		select(edit, R.id.spiSaler, 2);
		fill(addLine(edit, "纯棉"), 1, "50", "2");
		fill(addLine(edit, "送货"), 0, "1", "10");
		type(edit, R.id.discount, "5");
		// 50 × 2 + 1 × 10 = 110, less the discount of 5, gives 105.0. Verify takes the same value.
		assertEquals("105.0", text(edit, R.id.total));
		assertEquals("105.0", text(edit, R.id.verify));
		((RadioButton) edit.findViewById(R.id.rbAppendfeeFrom1)).setChecked(true);
		click(edit, "保存");
		assertEquals("保存成功", toast());
		return edit;
	}

	/** A walk-in order of this day, posted as the order screen posts it. */
	private static void postOrder(MainActivity main, String day) throws Exception {
		// CustomerKindId 1 is the kind the back end accepts without a chosen customer, provided a
		// linkman and phone come with it. SalesOrderId 0 makes a new order.
		JSONObject line = new JSONObject().put("GoodsId", 1).put("ColorCode", "C01").put("Quantity", 1).put("Price", 2).put("Amount", 2);
		new HttpPostAsyncTask(main, "Outstorage/SalesOrderEdit", new JSONObject().put("SalesOrderId", 0).put("CustomerKindId", 1)
				.put("CustomerLinkman", "钱女士").put("CustomerPhone", "139").put("Date", day).put("DeliveryDate", day)
				.put("Goods", new JSONArray().put(line)), null).execute();
	}

	private <T extends android.app.Activity> T openList(MainActivity main, String cell, Class<T> cls) throws Exception {
		cell(main, cell);
		return next(main, cls);
	}

	@Test
	public void newOrderChecksTheCustomerAndIsSavedAsEntered() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "销售单");
		SalesEditActivity edit = next(main, SalesEditActivity.class);
		// Three salers are offered, and the kind spinner starts at position 2.
		assertEquals(3, ((Spinner) edit.findViewById(R.id.spiSaler)).getCount());
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spiKind)).getSelectedItemPosition());
		click(edit, "保存");
		assertEquals("请选择客户", toast());
		// Kind position 0 hides the customer fields and asks for customer info instead. Position 1
		// shows them again and asks for a chosen customer.
		select(edit, R.id.spiKind, 0);
		assertEquals(View.GONE, edit.findViewById(R.id.customerContainer).getVisibility());
		click(edit, "保存");
		assertEquals("请输入客户信息", toast());
		select(edit, R.id.spiKind, 1);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.customerContainer).getVisibility());
		click(edit, "保存");
		assertEquals("请选择客户", toast());
		suggest((AutoCompleteTextView) edit.findViewById(R.id.autoCustomer), "华美");
		// With a customer picked and "." as the discount, saving gets as far as the goods check,
		// so such a discount is not refused.
		type(edit, R.id.discount, ".");
		click(edit, "保存");
		assertEquals("请添加商品", toast());

		edit = saveOrder(main);
		// Saving again must not add a second order: the list holds one.
		click(edit, "保存");
		SalesActivity orders = openList(main, "销售单记录", SalesActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.list_sales);
		assertEquals(1, count(list));
		pick(list, 1);
		click(orders, "修改");
		SalesEditActivity saved = next(orders, SalesEditActivity.class);
		// The reopened order shows everything entered: kind, customer, saler, fee option,
		// discount, the 105.0 total and both lines.
		assertEquals(1, ((Spinner) saved.findViewById(R.id.spiKind)).getSelectedItemPosition());
		assertEquals("华美服装", text(saved, R.id.autoCustomer));
		assertEquals(2, ((Spinner) saved.findViewById(R.id.spiSaler)).getSelectedItemPosition());
		assertTrue(((RadioButton) saved.findViewById(R.id.rbAppendfeeFrom1)).isChecked());
		assertEquals("5.0", text(saved, R.id.discount));
		assertEquals("105.0", text(saved, R.id.total));
		assertEquals(2, count((ListView) saved.findViewById(R.id.list_goods)));
		date(saved, R.id.deliveryDate, 2030, 1, 5);
		click(saved, "保存");
		assertEquals("2030-1-5", ((TextView) shown(list, 0).findViewById(R.id.deliveryDateItem)).getText().toString());
	}

	@Test
	public void goodsDialogLoadsColourCodesAndRefusesMissingFieldsInOrder() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "销售单");
		SalesEditActivity edit = next(main, SalesEditActivity.class);
		SalesGoodsEditDialog dialog = addLine(edit, null);
		View root = dialog.getWindow().getDecorView();
		click(root, "添加");
		assertEquals("请选择商品", toast());
		// a second pick before the first one's colour codes arrive: only its own codes are offered
		dialog.autoComplete.setText("A00");
		settle();
		// Two suggestions are clicked in turn, the second before the first one's codes have
		// loaded. settle then lets both loads finish.
		dialog.autoComplete.getAdapter().getView(0, null, null).performClick();
		dialog.autoComplete.getAdapter().getView(1, null, null).performClick();
		settle();
		assertEquals(2, dialog.spiColorCode.getCount());
		suggest(dialog.autoComplete, "纯棉");
		assertEquals(3, dialog.spiColorCode.getCount());
		// Each entry reads code, stock and unit. 65 for C01 is that code's stock summed over every
		// storage and space, as the back end builds colour-code data.
		assertEquals("C01 65米", ((TextView) dialog.spiColorCode.getAdapter().getView(1, null, dialog.spiColorCode))
				.getText().toString());
		click(root, "添加");
		// The spinner's starting position counts as no colour code.
		assertEquals("请选择色号", toast());
		dialog.spiColorCode.setSelection(2, false);
		settle();
		click(root, "添加");
		assertEquals("请输入数量", toast());
		((TextView) dialog.findViewById(R.id.qty)).setText("2");
		click(root, "添加");
		assertEquals("请输入单价", toast());
		((TextView) dialog.findViewById(R.id.price)).setText(".");
		click(root, "添加");
		assertEquals("请输入单价", toast());
		((TextView) dialog.findViewById(R.id.price)).setText("3");
		((TextView) dialog.findViewById(R.id.amount)).setText("");
		click(root, "添加");
		assertEquals("请输入金额", toast());

		dialog = addLine(edit, "送货");
		// The delivery goods has no colour codes, so the spinner is empty. The line is accepted
		// without a code, which closes the dialog.
		assertEquals(0, dialog.spiColorCode.getCount());
		fill(dialog, 0, "1", "10");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void outTakesTheStockFromTheSpaces() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		SalesOutListActivity outList = openList(main, "销售出库", SalesOutListActivity.class);
		ListView list = (ListView) outList.findViewById(R.id.list_purchase);
		pick(list, 0);
		assertEquals(View.GONE, outList.findViewById(R.id.btnOut).getVisibility());
		pick(list, 1);
		assertEquals("出库", text(outList, R.id.btnOut));
		click(outList, "出库");
		SalesOutActivity out = next(outList, SalesOutActivity.class);
		ListView goods = (ListView) out.findViewById(R.id.list_goods);
		// Only one of the order's two lines is listed, because the back end leaves virtual goods
		// such as the delivery out of the lines to place.
		assertEquals(1, count(goods));

		row(goods, 0).findViewById(R.id.operItem).performClick();
		StorageSpaceOutActivity spaces = forResult(out, StorageSpaceOutActivity.class);
		JSONArray invs = new JSONArray((String) page(spaces, "getInvs"));
		assertEquals(2, invs.length());
		page(spaces, "setData", "A-1", 45);
		page(spaces, "setData", "A-2", 5);
		page(spaces, "setSpace");
		returnResult(out, spaces);
		click(out, "保存");
		// Taking 45 from A-1 fails because A-1 holds less than that of C01. The back end checks
		// every space before moving anything, so no stock was taken.
		assertEquals("货位 A-1 库存不足", toast());

		row(goods, 0).findViewById(R.id.operItem).performClick();
		spaces = forResult(out, StorageSpaceOutActivity.class);
		// Each space's earlier row is removed before it is set anew. 40 + 10 covers the 50
		// ordered.
		page(spaces, "removeData", "A-1");
		page(spaces, "setData", "A-1", 40);
		page(spaces, "removeData", "A-2");
		page(spaces, "setData", "A-2", 10);
		page(spaces, "setSpace");
		returnResult(out, spaces);
		click(out, "保存");
		assertTrue(out.isFinishing());
		// Taking out finishes the screen, marks the row 已出库 (out) and turns the button into 查看.
		assertEquals("已出库", ((TextView) shown(list, 0).findViewById(R.id.stateItem)).getText().toString());
		assertEquals("查看", text(outList, R.id.btnOut));

		type(main, R.id.editText1, "纯棉");
		click(main, "查询");
		InventoryActivity inventory = next(main, InventoryActivity.class);
		// 15 is the 65 of A001 C01 less the 50 taken out.
		assertEquals("15", ((TextView) row((ListView) inventory.findViewById(R.id.list_goods), 0)
				.findViewById(R.id.qtyItem)).getText().toString());

		SalesActivity orders = openList(main, "销售单记录", SalesActivity.class);
		pick((ListView) orders.findViewById(R.id.list_sales), 1);
		click(orders, "删除");
		confirm();
		// An order taken out can no longer be deleted. The message carries the state the back end
		// recorded.
		assertEquals("删除失败:单据已出库，不能删除", toast());
	}

	@Test
	public void deleteRemovesTheOrder() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		SalesActivity orders = openList(main, "销售单记录", SalesActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.list_sales);
		pick(list, 1);
		click(orders, "删除");
		confirm();
		assertEquals("删除成功", toast());
		click(orders, "查询");
		assertEquals(0, count(list));
	}

	@Test
	public void detailsListEachOrderWithItsGoods() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		SalesDetailsActivity details = openList(main, "销售明细", SalesDetailsActivity.class);
		ListView list = (ListView) details.findViewById(R.id.list_sales);
		assertEquals(1, count(list));
		View order = row(list, 0);
		assertEquals("华美服装", ((TextView) order.findViewById(R.id.customerItem)).getText().toString());
		// The detail row carries the customer, the 105.0 total and a nested list of both goods
		// lines.
		assertEquals("105.0", ((TextView) order.findViewById(R.id.total)).getText().toString());
		ListView goods = (ListView) order.findViewById(R.id.goods);
		assertEquals(2, goods.getAdapter().getCount());
		assertEquals("纯棉布", ((TextView) goods.getAdapter().getView(0, null, goods).findViewById(R.id.nameItem))
				.getText().toString());

		// ten more orders of the day fill the first page, and load more brings the eleventh
		for (int i = 0; i < 10; i++)
			postOrder(main, text(details, R.id.startDate));
		click(details, "查询");
		// 11 orders at 10 a page: the first page holds the ten newest. Loading more brings the
		// eleventh, which is the oldest, the order saved first.
		assertEquals(10, count(list));
		loadMore(list);
		assertEquals(11, count(list));
		assertEquals("华美服装", ((TextView) row(list, 10).findViewById(R.id.customerItem)).getText().toString());
	}

	@Test
	public void paymentIsRecordedOnce() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		SalesPayListActivity payList = openList(main, "销单收款", SalesPayListActivity.class);
		ListView list = (ListView) payList.findViewById(R.id.list_salespay);
		pick(list, 0);
		assertEquals("收款", text(payList, R.id.btnPay));
		click(payList, "收款");
		SalesPayActivity pay = next(payList, SalesPayActivity.class);
		assertEquals("华美服装", text(pay, R.id.customerName));
		assertEquals(2, ((ListView) pay.findViewById(R.id.list_goods)).getAdapter().getCount());
		// Three pay styles are offered, and position 1 is chosen.
		assertEquals(3, ((Spinner) pay.findViewById(R.id.spiPayStyle)).getCount());
		select(pay, R.id.spiPayStyle, 1);
		click(pay, "保存");
		assertTrue(pay.isFinishing());
		// The row then names the payer and the button turns into 查看. Reopening hides save, so a
		// payment can't be entered twice.
		assertEquals("收款：王经理", ((TextView) shown(list, 0).findViewById(R.id.payuserItem)).getText().toString());
		assertEquals("查看", text(payList, R.id.btnPay));

		click(payList, "查看");
		SalesPayActivity paid = next(payList, SalesPayActivity.class);
		assertEquals(View.GONE, paid.findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void validationIsSetThenCleared() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		saveOrder(main);
		SalesValidListActivity validList = openList(main, "销单审核", SalesValidListActivity.class);
		ListView list = (ListView) validList.findViewById(R.id.list_salesvalid);
		pick(list, 0);
		click(validList, "审核");
		SalesValidActivity valid = next(validList, SalesValidActivity.class);
		click(valid, "审核");
		assertTrue(valid.isFinishing());
		// The list row names the validator once validation is saved.
		assertEquals("审核：王经理", ((TextView) shown(list, 0).findViewById(R.id.validuserItem)).getText().toString());

		// a validated order opens read-only
		SalesActivity orders = openList(main, "销售单记录", SalesActivity.class);
		pick((ListView) orders.findViewById(R.id.list_sales), 1);
		click(orders, "修改");
		SalesEditActivity locked = next(orders, SalesEditActivity.class);
		assertEquals(View.GONE, locked.findViewById(R.id.btnSave).getVisibility());
		// A validated order opens with save hidden and the discount disabled. The back end also
		// refuses edits to it.
		assertFalse(locked.findViewById(R.id.discount).isEnabled());

		click(validList, "查看");
		valid = next(validList, SalesValidActivity.class);
		// A validated order's screen offers 反审核 (unvalidate). It clears the validator and turns
		// the list button back into 审核.
		assertEquals("反审核", text(valid, R.id.btnSave));
		click(valid, "反审核");
		assertEquals("", ((TextView) shown(list, 0).findViewById(R.id.validuserItem)).getText().toString());
		assertEquals("审核", text(validList, R.id.btnValid));
	}
}
