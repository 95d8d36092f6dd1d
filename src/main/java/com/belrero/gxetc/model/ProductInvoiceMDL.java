/*
 * Holds one invoice row as plain string fields with bean getters and setters, plus a boxed
 * selection flag. The getters and setters do no checking or conversion.
 */
package com.belrero.gxetc.model;

public class ProductInvoiceMDL {

    /**
     * These fields have no access modifier, so any class in this package can read or write them
     * directly, bypassing the setters.
     */
    String invoiceUrl, stateDesc, billid, uuid, productType, carNo;
    /**
     * Before any setter runs, goodsPrice starts as "0" and state starts as "2". The other two
     * fields on this line start as null.
     */
    String goodsPrice = "0", state = "2", invoiceNo, objectMastId;
    /**
     * This is a boxed Boolean that starts as false.
     */
    Boolean isChecked = false;

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getInvoiceUrl() {
        return invoiceUrl;
    }

    public void setInvoiceUrl(String invoiceUrl) {
        this.invoiceUrl = invoiceUrl;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public void setStateDesc(String stateDesc) {
        this.stateDesc = stateDesc;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getChecked() {
        return isChecked;
    }

    /**
     * Passing null is accepted, and getChecked then returns null rather than false, so callers
     * that unbox it must handle that case.
     */
    public void setChecked(Boolean checked) {
        isChecked = checked;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getObjectMastId() {
        return objectMastId;
    }

    public void setObjectMastId(String objectMastId) {
        this.objectMastId = objectMastId;
    }
}
