/*
 * Every field is a String, set and read through plain accessors with no checking or conversion.
 * The parser's formats therefore pass straight to readers such as TopUpUtil.getCardNumber, which
 * turns the type, colour and vehicle class into labels. Being Serializable, an instance can travel
 * whole inside an Intent or Bundle.
 */
package com.belrero.nfc.bean;

import java.io.Serializable;

/**
 * 八桂行卡信息, 由 0015 文件和余额解析而来 (EtcUtils.parse0015Data)。
 * 除车牌外都是十六进制字符串; 余额为十进制的分。
 */
public class PCard implements Serializable {

    /**
     * TopUpUtil.getCardNumber shows only the first 12 hex characters: 8 decoded as GBK and 4 as
     * they are.
     */
    private String issueFlag;      // 发卡方标识, 0015 第 0-7 字节
    private String cardType;       // 卡片类型, 第 8 字节 (16/22 储值卡, 17/23 记账卡)
    private String cardVersion;    // 卡片版本号, 第 9 字节
    private String sn;             // 卡片网络编号, 第 10-11 字节, 如 4501
    private String cardNumber;     // CPU 卡内部编号, 第 12-19 字节, 16 位
    private String runUpTime;      // 启用时间 yyyyMMdd, 第 20-23 字节
    private String expirationTime; // 到期时间 yyyyMMdd, 第 24-27 字节
    private String plate;          // 车牌号码 (GBK), 第 28-39 字节
    private String userType;       // 用户类型, 第 40 字节
    /**
     * TopUpUtil reads this as a hex index into 蓝色, 黄色, 黑色, 白色, so "00" shows as 蓝色.
     */
    private String plateColor;     // 车牌颜色, 第 41 字节
    /**
     * TopUpUtil maps 1 to 4 to 一型车 through 四型车, and any other value to an empty label.
     */
    private String carType;        // 车型, 第 42 字节
    /**
     * Unlike the other fields this is decimal, so 1050 means 10.50 yuan.
     */
    private String balance;        // 余额 (分)

    public String getIssueFlag() {
        return issueFlag;
    }

    public void setIssueFlag(String issueFlag) {
        this.issueFlag = issueFlag;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getRunUpTime() {
        return runUpTime;
    }

    public void setRunUpTime(String runUpTime) {
        this.runUpTime = runUpTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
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

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // Prints the raw stored values, hex strings included, with no label mapping.
        return "PCard{issueFlag=" + issueFlag + ", cardType=" + cardType + ", cardVersion=" + cardVersion
                + ", sn=" + sn + ", cardNumber=" + cardNumber + ", runUpTime=" + runUpTime
                + ", expirationTime=" + expirationTime + ", plate=" + plate + ", userType=" + userType
                + ", plateColor=" + plateColor + ", carType=" + carType + ", balance=" + balance + "}";
    }
}
