/*
 * Carries one record about a card and, optionally, a bank card, all as strings. Fields are set and
 * read only through accessors, with no parsing, defaults or checks, so any field may be null.
 */
package com.belrero.gxetc.model;

/**
 * @Description: Info信息
 */
public class InfoMDL {

	private String cardNo; // 卡号
	private String carNo; // 车牌号
	/**
	 * charge and cardAmount are text; parse them before arithmetic, where null or non-numeric
	 * values fail.
	 */
	private String charge; // 充值金额
	private String cardAmount; // 卡余额
	private String cardType;
	/**
	 * Accessors geteOptime and getxOptime keep the lower-case first letter, so bean tools see the
	 * properties as eOptime and xOptime.
	 */
	private String eOptime;
	private String ets;
	private String xOptime;
	private String xts;
	/**
	 * No fixed set of values is enforced for warnType here.
	 */
	private String warnType;
	private String createDate;
	private String bankCardNo;// 银行卡号
	private String bankCardType;// 银行卡类型 1储蓄卡 2信用卡
	/**
	 * Only 0 and 1 are documented; nothing rejects other text.
	 */
	private String operateType;// 0:ETC；1：宁波银行
	/**
	 * amount and custFund are separate from charge and cardAmount; nothing here links or checks
	 * them.
	 */
	private String amount;
	private String custFund;
	private String bankTel;

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public String getCharge() {
		return charge;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public String getCardAmount() {
		return cardAmount;
	}

	public void setCardAmount(String cardAmount) {
		this.cardAmount = cardAmount;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String geteOptime() {
		return eOptime;
	}

	public void seteOptime(String eOptime) {
		this.eOptime = eOptime;
	}

	public String getEts() {
		return ets;
	}

	public void setEts(String ets) {
		this.ets = ets;
	}

	public String getxOptime() {
		return xOptime;
	}

	public void setxOptime(String xOptime) {
		this.xOptime = xOptime;
	}

	public String getXts() {
		return xts;
	}

	public void setXts(String xts) {
		this.xts = xts;
	}

	public String getWarnType() {
		return warnType;
	}

	public void setWarnType(String warnType) {
		this.warnType = warnType;
	}

	/**
	 * @return the createDate
	 */
	public String getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate
	 *            the createDate to set
	 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getBankCardNo() {
		return bankCardNo;
	}

	public void setBankCardNo(String bankCardNo) {
		this.bankCardNo = bankCardNo;
	}

	public String getBankCardType() {
		return bankCardType;
	}

	public void setBankCardType(String bankCardType) {
		this.bankCardType = bankCardType;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCustFund() {
		return custFund;
	}

	public void setCustFund(String custFund) {
		this.custFund = custFund;
	}

	public String getBankTel() {
		return bankTel;
	}

	public void setBankTel(String bankTel) {
		this.bankTel = bankTel;
	}
}
