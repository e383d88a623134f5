/*
 * Holds one sales order in the details list: its header fields, its total and its goods lines. The
 * lines list is stored by reference and starts null until setGoods is called.
 */
package com.elvatia.esale.model;

import java.util.List;

/**
 * One sales order of the details list, with its goods lines.
 */
public class SalesDetailModel {
	/**
	 * Written but never read back by this class.
	 */
	private int salesOrderId;
	private String number;
	private String date;
	private String customerName;
	private String userName;
	private String outUserName;
	/**
	 * Set from outside; it is not summed from the goods lines' amounts.
	 */
	private double total;
	/**
	 * Stays null until setGoods is called, so callers that loop over the lines must check for null
	 * first.
	 */
	private List<SalesDetailGoodsModel> goods;

	public void setSalesOrderId(int salesOrderId) {
		this.salesOrderId = salesOrderId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOutUserName() {
		return outUserName;
	}

	public void setOutUserName(String outUserName) {
		this.outUserName = outUserName;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public List<SalesDetailGoodsModel> getGoods() {
		return goods;
	}

	public void setGoods(List<SalesDetailGoodsModel> goods) {
		this.goods = goods;
	}
}
