/*
 * One row of the card application list: an int id, the plate, the application date as text, and
 * the review status with its failure reason.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 申请发卡列表项
 */
public class CardListDto {
    /**
     * applyId is an int, so a missing id reads as 0.
     */
    private int applyId;
    private String carNo;
    private String applyDate;
    private String status;// 审核中/审核成功/审核失败
    /**
     * Nothing here ties this field to status, so a reader should check status before showing it.
     */
    private String checkRemark;// 审核失败原因

    public int getApplyId() {
        return applyId;
    }

    public void setApplyId(int applyId) {
        this.applyId = applyId;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCheckRemark() {
        return checkRemark;
    }

    public void setCheckRemark(String checkRemark) {
        this.checkRemark = checkRemark;
    }
}
