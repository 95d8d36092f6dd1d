/*
 * Describes one card and its vehicle, all as strings, plus a choose flag for selection. It is
 * Serializable, so the whole card can be written out with Java serialization. No field is checked
 * or converted, so any may be null and codes outside the documented values are kept as given.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

public class CardMDL implements Serializable {
	private String cardMastId;// 卡Id
	private String cardNo;// 卡号
	/**
	 * Status codes are text, so compare them with equals, such as "1".equals(value), since == on
	 * String compares references.
	 */
	private String cardStopTypeStr;// 卡片状态 0.正常 1.挂失 2.注销
	private String carLicense;// 车牌号
	private String custName;
	private String cardTypeStr;// 卡片类型 1-记账卡 2-储值卡
	private String carType;// 车辆类型 1"一型客车" 2"二型客车" 3"三型客车" 4"四型客车" 11"一型货车” 12"二型货车" 13"三型货车" 14"四型货车" 15"五型货车" 16"六型货车
	private String cardIssuer;// 发卡方
	/**
	 * Start and end times are text; ordering or expiry checks need parsing first.
	 */
	private String icStartTime;// 发行时间
	private String icEndTime;// 到期时间
	/**
	 * Kept as a string; parse before arithmetic, where null or non-numeric text fails.
	 */
	private String cardAmount;// 额
	private String carLicenseColor;// 车牌颜色 1蓝2黄3黑4白9渐变绿
	private String cardVersion;// 卡版本：用户写卡或名单控制过程锁定卡类型
	/**
	 * Separate from cardStopTypeStr; nothing here keeps the two consistent.
	 */
	private String cardStatus;
	/**
	 * Defaults to false for a new instance and changes only through setChoose; it holds selection
	 * state, not card data.
	 */
	private boolean choose;

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	public String getCarLicense() {
		return carLicense;
	}

	public void setCarLicense(String carLicense) {
		this.carLicense = carLicense;
	}

	public String getCarLicenseColor() {
		return carLicenseColor;
	}

	public void setCarLicenseColor(String carLicenseColor) {
		this.carLicenseColor = carLicenseColor;
	}

	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

	public String getCardAmount() {
		return cardAmount;
	}

	public void setCardAmount(String cardAmount) {
		this.cardAmount = cardAmount;
	}

	public String getCardIssuer() {
		return cardIssuer;
	}

	public void setCardIssuer(String cardIssuer) {
		this.cardIssuer = cardIssuer;
	}

	public String getCardMastId() {
		return cardMastId;
	}

	public void setCardMastId(String cardMastId) {
		this.cardMastId = cardMastId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getCardStopTypeStr() {
		return cardStopTypeStr;
	}

	public void setCardStopTypeStr(String cardStopTypeStr) {
		this.cardStopTypeStr = cardStopTypeStr;
	}

	public String getCardTypeStr() {
		return cardTypeStr;
	}

	public void setCardTypeStr(String cardTypeStr) {
		this.cardTypeStr = cardTypeStr;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getIcEndTime() {
		return icEndTime;
	}

	public void setIcEndTime(String icEndTime) {
		this.icEndTime = icEndTime;
	}

	public String getIcStartTime() {
		return icStartTime;
	}

	public void setIcStartTime(String icStartTime) {
		this.icStartTime = icStartTime;
	}
}
