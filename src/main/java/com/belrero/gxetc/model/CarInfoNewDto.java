/*
 * Holds one vehicle's details for a card application as plain fields with getters and setters, and
 * implements Serializable. Some string fields carry display text while editing and codes when
 * submitted, as their own comments say, so code that reads them must know which of the two stages
 * the object is in.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 车辆信息Dto（申请发卡）
 */
public class CarInfoNewDto implements Serializable {
    private String carNo;// 车牌号
    private String carVin;// 车架号
    private String isTrunk;// 客车/货车（提交时 1货车 2客车）
    private String carModel;// 品牌型号
    /**
     * Seat count and load are ints, so a value that was never set reads as 0, not null.
     */
    private int carSeat;// 座位数
    private int carCarry;// 载重
    private String carColor;// 车牌颜色 蓝/黄/白/黑（提交时为代码）
    private String cardType;// 卡类型

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getCarVin() {
        return carVin;
    }

    public void setCarVin(String carVin) {
        this.carVin = carVin;
    }

    public String getIsTrunk() {
        return isTrunk;
    }

    public void setIsTrunk(String isTrunk) {
        this.isTrunk = isTrunk;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public int getCarSeat() {
        return carSeat;
    }

    public void setCarSeat(int carSeat) {
        this.carSeat = carSeat;
    }

    public int getCarCarry() {
        return carCarry;
    }

    public void setCarCarry(int carCarry) {
        this.carCarry = carCarry;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
