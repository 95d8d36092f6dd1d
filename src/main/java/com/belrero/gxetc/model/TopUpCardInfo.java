/*
 * Holds what was read from a card over Bluetooth, split into the parts of the number and a set of
 * descriptive fields, each a String with a getter and setter.
 */
package com.belrero.gxetc.model;

/**
 * 蓝牙读到的卡片信息 (TopUpUtil.getCardNumber 由 0015 文件解析); 卡类型、发卡方、车牌颜色、车型为显示文字
 */
public class TopUpCardInfo {

	/**
	 * Network number and internal number are kept apart; 4 digits plus 16 gives 20, the length
	 * noted for QuanCunCardInfoDto's card number.
	 */
	private String cardArea;// 卡片网络编号, 如 4501
	private String cardNumber;// 卡内部编号, 16 位
	private String plateNum;// 车牌号
	/**
	 * Version, dates and user type are stored as text exactly as set, with no date parsing here.
	 */
	private String cardVersion;// 卡版本
	private String cardType;// 储值卡 / 记账卡
	private String startDate;// 启用时间
	private String endDate;// 到期时间
	private String cardFrom;// 发卡方
	private String userType;// 用户类型
	/**
	 * Plate colour and car type are display text too, unlike CarInfoNewDto's colour, which holds a
	 * code at submit time.
	 */
	private String plateColor;// 车牌颜色
	private String carType;// 车型

	public String getCardArea() {
		return cardArea;
	}

	public void setCardArea(String cardArea) {
		this.cardArea = cardArea;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getPlateNum() {
		return plateNum;
	}

	public void setPlateNum(String plateNum) {
		this.plateNum = plateNum;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getCardFrom() {
		return cardFrom;
	}

	public void setCardFrom(String cardFrom) {
		this.cardFrom = cardFrom;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}
}
