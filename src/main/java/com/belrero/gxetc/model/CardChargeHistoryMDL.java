/*
 * Holds one card top-up record as strings, keeping the month label apart from the completion time.
 */
package com.belrero.gxetc.model;

public class CardChargeHistoryMDL {
	
	private String cardNo;
	/**
	 * The only identifier in the record; nothing here checks it for null or uniqueness.
	 */
	private String cardRefillId;// 充值记录Id
	private String operateTimeStr;// 充值完成时间
	private String suppleAmount;// 卡片充值金额
	/**
	 * Not computed from operateTimeStr; callers set it separately, so the two can disagree.
	 */
	private String monthText;//月份分类
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getCardRefillId() {
		return cardRefillId;
	}
	public void setCardRefillId(String cardRefillId) {
		this.cardRefillId = cardRefillId;
	}
	public String getOperateTimeStr() {
		return operateTimeStr;
	}
	public void setOperateTimeStr(String operateTimeStr) {
		this.operateTimeStr = operateTimeStr;
	}
	public String getSuppleAmount() {
		return suppleAmount;
	}
	public void setSuppleAmount(String suppleAmount) {
		this.suppleAmount = suppleAmount;
	}
	public String getMonthText() {
		return monthText;
	}
	public void setMonthText(String monthText) {
		this.monthText = monthText;
	}

}
