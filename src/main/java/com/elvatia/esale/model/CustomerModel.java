/*
 * Carries one customer between the list screen and the edit screen as a Serializable intent extra.
 * It holds only values and enforces no rules; fields left unset stay 0 or null.
 */
package com.elvatia.esale.model;

import java.io.Serializable;

/**
 * One customer, as listed and as edited; travels as an extra.
 */
public class CustomerModel implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy stays readable after fields change, as long as the layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int customerId;
	/**
	 * Only written here; nothing in this class reads it back.
	 */
	private int customerKindId;
	private String number;
	private String name;
	private String linkman;
	private String phone;
	private String mobile;
	private String address;

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setCustomerKindId(int customerKindId) {
		this.customerKindId = customerKindId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
