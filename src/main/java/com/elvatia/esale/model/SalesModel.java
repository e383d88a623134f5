/*
 * Carries one sales order row, with its number, dates, customer, total, storage state and the
 * users who created, sold, paid and validated it, between screens and inside the refresh
 * broadcasts as a Serializable. It holds plain values with no checks or derived fields.
 */
package com.elvatia.esale.model;

import java.io.Serializable;

/**
 * One sales order row; travels in the refresh broadcasts.
 */
public class SalesModel implements Serializable {
	/**
	 * Kept constant so the object can still be read after a broadcast or a saved-state round trip.
	 */
	private static final long serialVersionUID = 1L;

	private int salesOrderId;
	private String number;
	private String date;
	private String deliveryDate;
	private String userName;
	/**
	 * The id and the display text are set separately; nothing here keeps them consistent.
	 */
	private int storageStateId;
	private String storageState;
	private String customerName;
	/**
	 * A primitive double, so an order whose total was never set reads as 0.0.
	 */
	private double total;
	/**
	 * The four user-name fields start null; anyone showing them must allow for null.
	 */
	private String saleUserName;
	private String paidUserName;
	private String validUserName;

	public int getSalesOrderId() {
		return salesOrderId;
	}

	public void setSalesOrderId(int salesOrderId) {
		this.salesOrderId = salesOrderId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getStorageStateId() {
		return storageStateId;
	}

	public void setStorageStateId(int storageStateId) {
		this.storageStateId = storageStateId;
	}

	public String getStorageState() {
		return storageState;
	}

	public void setStorageState(String storageState) {
		this.storageState = storageState;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public String getSaleUserName() {
		return saleUserName;
	}

	public void setSaleUserName(String saleUserName) {
		this.saleUserName = saleUserName;
	}

	public String getPaidUserName() {
		return paidUserName;
	}

	public void setPaidUserName(String paidUserName) {
		this.paidUserName = paidUserName;
	}

	public String getValidUserName() {
		return validUserName;
	}

	public void setValidUserName(String validUserName) {
		this.validUserName = validUserName;
	}
}
