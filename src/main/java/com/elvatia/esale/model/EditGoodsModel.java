/*
 * Holds one goods line of an order while it is edited: the goods, its color code and unit, and
 * quantity, price and amount. Nothing here computes amount from quantity and price.
 */
package com.elvatia.esale.model;

/**
 * One goods line of an order being edited.
 */
public class EditGoodsModel {
	private String goods;
	private int goodsId;
	private String colorCode;
	private String unit;
	/**
	 * Boxed Doubles start null, so unboxing one that was never set throws a NullPointerException.
	 */
	private Double qty;
	private Double price;
	private Double amount;

	public String getGoods() {
		return goods;
	}

	public void setGoods(String goods) {
		this.goods = goods;
	}

	public int getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(int goodsId) {
		this.goodsId = goodsId;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Double getQty() {
		return qty;
	}

	public void setQty(Double qty) {
		this.qty = qty;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}
}
