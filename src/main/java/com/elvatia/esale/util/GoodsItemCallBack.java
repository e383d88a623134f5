package com.elvatia.esale.util;

/**
 * Receives one goods row's fields; boxed Double price and amount may be null.
 */
public interface GoodsItemCallBack {

	/**
	 * 商品、id、色号、单位、数量、价格、金额
	 * @param goods
	 * @param goodsId
	 * @param colorCode
	 * @param unit
	 * @param qty
	 * @param price
	 * @param amount
	 */
	public void OnClick(String goods,int goodsId,String colorCode,String unit,int qty,Double price,Double amount);
	
}
