/*
 * Holds one goods line of a sales order for the details list: name, unit, spec, color code, price,
 * quantity and amount. It uses primitive doubles, so unset numbers read as 0.0 rather than null.
 */
package com.elvatia.esale.model;

/**
 * One goods line of a sales order in the details list.
 */
public class SalesDetailGoodsModel {
	private String goodsName;
	private String unit;
	private String spec;
	private String colorCode;
	private double price;
	private double quantity;
	/**
	 * Stored as given; it is never derived from price times quantity here.
	 */
	private double amount;

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
