/*
 * Collects the card details shown on the balance and top-up pages, and every value is text,
 * including the balance and the dates.
 */
package com.belrero.gxetc.model;

/**
 * 余额查询 / 圈存页面显示的卡片信息
 */
public class QuanCunCardInfoDto {

	/**
	 * The balance is a string, so any arithmetic needs a parse first.
	 */
	private String cardMoney;// 卡内余额 (元)
	/**
	 * Kept as text so that all 20 digits survive; a long holds at most 19 digits.
	 */
	private String cardNumber;// 卡号 (20 位)
	private String carNumber;// 车牌号
	private String cardVersion;
	private String cardType;
	private String cardFrom;// 发卡方
	/**
	 * Start and end dates are stored in whatever form the setter receives, with no parsing.
	 */
	private String startDate;
	private String endDate;
	private String userType;
	private String carPColor;// 车牌颜色
	private String carType;

	public void setCardMoney(String cardMoney) {
		this.cardMoney = cardMoney;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCardFrom(String cardFrom) {
		this.cardFrom = cardFrom;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setCarPColor(String carPColor) {
		this.carPColor = carPColor;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}
}
