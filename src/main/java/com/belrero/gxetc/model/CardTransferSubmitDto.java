/*
 * Plain holder for one transfer item; both values are strings and are neither parsed nor checked
 * here.
 */
package com.belrero.gxetc.model;

/**
 * 划拨提交的一项：卡号和划拨金额（分，如 "1250.0"），以 JSON 数组提交
 */
public class CardTransferSubmitDto {

	private String cardNo;
	private String amount;

	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}

}
