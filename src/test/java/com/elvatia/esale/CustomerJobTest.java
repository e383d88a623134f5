/*
 * Drives the customer screens end to end against the seeded stub back end: it signs in, opens the
 * customer list from the home grid, filters by kind and name, pages, and adds and edits customers
 * through the edit screen. It checks the results in the list rows and in the validation toasts.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

public class CustomerJobTest extends JobTest {

	/**
	 * Uses the seeded admin account; every test starts from the home grid.
	 */
	private CustomerListActivity customers() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		cell(main, "客户管理");
		return next(main, CustomerListActivity.class);
	}

	private static String name(ListView list, int index) {
		return ((TextView) shown(list, index).findViewById(R.id.nameItem)).getText().toString();
	}

	private static CustomerEditActivity edit(CustomerListActivity customers, String button) throws Exception {
		click(customers, button);
		return forResult(customers, CustomerEditActivity.class);
	}

	@Test
	public void listFiltersByKindAndNameAndPages() throws Exception {
		CustomerListActivity customers = customers();
		Spinner kinds = (Spinner) customers.findViewById(R.id.spiKind);
		assertEquals(3, kinds.getCount());
		ListView list = (ListView) customers.findViewById(R.id.list_customer);
		// The list starts empty until a kind is chosen.
		assertEquals(0, count(list));

		kinds.setSelection(1, false);
		settle();
		// The first page holds 10 rows; loading more adds the remaining 2 and hides the button,
		// because all 12 are then loaded.
		assertEquals(10, count(list));
		loadMore(list);
		assertEquals(12, count(list));
		assertEquals(View.GONE, footer(list).findViewById(R.id.loadMoreButton).getVisibility());

		type(customers, R.id.editText1, "华美");
		click(customers, "查询");
		assertEquals(1, count(list));
		assertEquals("华美服装", name(list, 0));
	}

	@Test
	public void newCustomerIsSavedAndHeadsTheList() throws Exception {
		CustomerListActivity customers = customers();
		CustomerEditActivity edit = edit(customers, "新增");
		assertEquals("", text(edit, R.id.txtName));
		click(edit, "保存");
		assertEquals("请输入客户编号", toast());
		type(edit, R.id.txtNumber, "K100");
		click(edit, "保存");
		assertEquals("请输入客户名称", toast());
		type(edit, R.id.txtName, "新客户");
		type(edit, R.id.txtLinkman, "周先生");
		click(edit, "保存");
		returnResult(customers, edit);

		ListView list = (ListView) customers.findViewById(R.id.list_customer);
		assertEquals("新客户", name(list, 0));
		// The checked position counts header rows, so 1 marks the new customer at data row 0 when
		// one header sits above it, which is why the following "修改" opens that customer.
		assertEquals(1, list.getCheckedItemPosition());
		// saved in the stand-in: opened again, it comes back filled in
		edit = edit(customers, "修改");
		assertEquals("K100", text(edit, R.id.txtNumber));
		assertEquals("周先生", text(edit, R.id.txtLinkman));
	}

	@Test
	public void editedCustomerShowsInItsRow() throws Exception {
		CustomerListActivity customers = customers();
		click(customers, "修改");
		assertEquals("请选择一条记录", toast());
		Spinner kinds = (Spinner) customers.findViewById(R.id.spiKind);
		kinds.setSelection(2, false);
		settle();
		ListView list = (ListView) customers.findViewById(R.id.list_customer);
		// Position 1 counts headers, so with one header it is the first data row, the row that
		// name(list, 0) reads after saving.
		pick(list, 1);

		CustomerEditActivity edit = edit(customers, "修改");
		assertEquals("东方制衣厂", text(edit, R.id.txtName));
		// Position 2 matches the kind that was selected in the list's spinner.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spiCustomerKind)).getSelectedItemPosition());
		type(edit, R.id.txtName, "东方服装厂");
		click(edit, "保存");
		returnResult(customers, edit);
		assertEquals("东方服装厂", name(list, 0));
	}
}
