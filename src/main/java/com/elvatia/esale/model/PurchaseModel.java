/*
 * Carries one purchase order row, with its numbers, dates, maker and storage state, between
 * screens as a Serializable extra. It holds plain values with no checks, so unset fields stay 0 or
 * null.
 */
package com.elvatia.esale.model;

import java.io.Serializable;

/**
 * One purchase order row; travels in the refresh broadcast.
 */
public class PurchaseModel implements Serializable {
	/**
	 * Held constant so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int purchaseOrderId;
	private String number;
	private String date;
	private String deliveryDate;
	private String userName;
	/**
	 * The state is kept both as an id and as display text; nothing here keeps the two in step.
	 */
	private int storageStateId;
	private String storageState;

	public int getPurchaseOrderId() {
		return purchaseOrderId;
	}

	public void setPurchaseOrderId(int purchaseOrderId) {
		this.purchaseOrderId = purchaseOrderId;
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
}
