/*
 * Carries one card's balance query result in six string fields. It is Serializable, so an instance
 * can be written out whole with Java serialization.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 卡片余额查询Dto
 */
public class CardAccountBalanceDto implements Serializable {

	/**
	 * Fields are upper case while most accessors are camel case, so field-based mappers see CARDNO
	 * and accessor-based ones see cardNo; GXCARDTYPE keeps its upper-case name in both.
	 */
	private String CARDTYPE;// 卡片类型
	private String CARDNO;// 卡号
	/**
	 * Amounts stay strings; any arithmetic needs parsing first, where null or non-numeric text
	 * fails.
	 */
	private String AVAILABLEAMOUNT;// 可用余额
	private String CUSTMASTID;// 账户Id
	private String FROZENAMOUNT;// 预扣金额
	private String GXCARDTYPE;

	public String getCardType() {
		return CARDTYPE;
	}

	public void setCardType(String cardType) {
		this.CARDTYPE = cardType;
	}

	public String getCardNo() {
		return CARDNO;
	}

	public void setCardNo(String cardNo) {
		this.CARDNO = cardNo;
	}

	public String getCustMastId() {
		return CUSTMASTID;
	}

	public void setCustMastId(String custMastId) {
		this.CUSTMASTID = custMastId;
	}

	public String getAvailableAmount() {
		return AVAILABLEAMOUNT;
	}

	public void setAvailableAmount(String availableAmount) {
		this.AVAILABLEAMOUNT = availableAmount;
	}

	public String getFrozenAmount() {
		return FROZENAMOUNT;
	}

	public void setFrozenAmount(String frozenAmount) {
		this.FROZENAMOUNT = frozenAmount;
	}

	public String getGXCARDTYPE() {
		return GXCARDTYPE;
	}

	public void setGXCARDTYPE(String gXCARDTYPE) {
		GXCARDTYPE = gXCARDTYPE;
	}
}
