package com.elvatia.esale.util;

/**
 * Receives one goods row's fields; boxed Double price and amount may be null.
 */
public interface GoodsItemCallBack {

	/**
	 * 代码、id、商品名称、商品单位、数量、价格、金额
	 * @param goodsCode
	 * @param goodsId
	 * @param goodsName
	 * @param goodsUnit
	 * @param goodsCount
	 * @param goodsPrice
	 * @param goodsAmount
	 */
	public void OnClick(String goodsCode,int goodsId,String goodsName,String goodsUnit,int goodsCount,Double goodsPrice,Double goodsAmount);
	
}
