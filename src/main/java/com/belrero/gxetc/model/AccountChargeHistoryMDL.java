/*
 * Holds one account top-up record as plain strings, filled and read only through its getters and
 * setters, with no conversion or validation.
 */
package com.belrero.gxetc.model;

public class AccountChargeHistoryMDL {

	private String accountAmount;// 账户充值金额
	private String operateTimeStr;// 充值完成时间
	/**
	 * No code here ties type to typeMessage; each is set on its own and the two can disagree.
	 */
	private String type;
	/**
	 * Not derived from operateTimeStr; callers set both separately, so a record can carry a month
	 * label that does not match its time.
	 */
	private String monthText;//月份分类
	private String typeMessage;//交易流水类型 0-账户充值 1-卡片补写（转账到卡）2-保证金充值
	
	public String getAccountAmount() {
		return accountAmount;
	}
	public void setAccountAmount(String accountAmount) {
		this.accountAmount = accountAmount;
	}
	public String getOperateTimeStr() {
		return operateTimeStr;
	}
	public void setOperateTimeStr(String operateTimeStr) {
		this.operateTimeStr = operateTimeStr;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMonthText() {
		return monthText;
	}
	public void setMonthText(String monthText) {
		this.monthText = monthText;
	}
	public String getTypeMessage() {
		return typeMessage;
	}
	public void setTypeMessage(String typeMessage) {
		this.typeMessage = typeMessage;
	}

}
