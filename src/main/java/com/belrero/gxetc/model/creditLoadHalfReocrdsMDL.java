/*
 * Holds one top-up record: card number, top-up date text and amount. The amount is a String, so
 * summing several records requires parsing each value first.
 */
package com.belrero.gxetc.model;

public class creditLoadHalfReocrdsMDL {
    private String cardNo;//卡号
    private String operateTimeStr;//充值日期
    private String suppleAmount;//充值额

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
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
}
