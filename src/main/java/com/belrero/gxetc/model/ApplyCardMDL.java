/*
 * A plain holder for one card application record, with getters and setters and no validation.
 * Every field is a string, including isTrunk and canEdit, so those are read by text comparison
 * rather than as booleans.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 预约办卡记录
 */
public class ApplyCardMDL {
    /**
     * Kept as a string, so the identifier is neither parsed nor range-checked.
     */
    private String cardRequestId;
    private String carNo;
    private String carSeat;
    private String carModel;
    private String carColor;// 车牌颜色
    /**
     * Held as text despite the "is" prefix. No boolean conversion happens here.
     */
    private String isTrunk;// 客货类型
    private String applyDate;
    private String statusStr;
    /**
     * Being text, null and any other value simply differ from "true".
     */
    private String canEdit;// "true" 可编辑

    public String getCardRequestId() {
        return cardRequestId;
    }

    public void setCardRequestId(String cardRequestId) {
        this.cardRequestId = cardRequestId;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getCarSeat() {
        return carSeat;
    }

    public void setCarSeat(String carSeat) {
        this.carSeat = carSeat;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getIsTrunk() {
        return isTrunk;
    }

    public void setIsTrunk(String isTrunk) {
        this.isTrunk = isTrunk;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public String getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(String canEdit) {
        this.canEdit = canEdit;
    }
}
