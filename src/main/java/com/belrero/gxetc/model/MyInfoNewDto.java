/*
 * Holds the applicant's details for a card application and implements Serializable. It mixes
 * applicant and agent identity data, invoice settings, and, for each of five pictures, two
 * strings: the address the upload returned and a web address for the picture. Every field is a
 * String with a plain getter and setter, so any value not yet set reads as null.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 申请人信息Dto（申请发卡）
 */
public class MyInfoNewDto implements Serializable {
    /**
     * Applicant name and identity number are kept as entered; no trimming or format check is done
     * here.
     */
    private String custName;
    private String custIdNo;
    private String custType;// 用户类型 个人/单位（提交时 0/1）
    private String custIdType;// 证件类型
    /**
     * The mobile number is a string, so leading zeros or a plus sign are kept.
     */
    private String custMobile;
    private String address;
    private String department;
    /**
     * The agent fields form a second set of name, id type and id number, kept apart from the
     * applicant's; nothing here requires them to be filled.
     */
    private String agentName;
    private String agentIdType;
    private String agentIdNo;
    /**
     * Invoice title is free text; only invoiceType carries a submit coding.
     */
    private String invoiceTitle;
    private String invoiceType;// 发票领取方式 消费后领取/预存时领取（提交时 0/1）
    /**
     * Each of the five upload fields pairs with a url field further down, e.g. custIdTypeFront
     * with urlCustIdTypeFront; the two are set separately and nothing keeps them in step.
     */
    private String custIdTypeFront;// 身份证正面 上传后的地址
    private String custIdTypeBack;// 身份证反面 上传后的地址
    private String drivingLicenseFront;// 行驶证主页 上传后的地址
    private String drivingLicenseBack;// 行驶证副页 上传后的地址
    private String carPic;// 车身照 上传后的地址
    /**
     * The url fields hold where a picture can be fetched, separate from the uploaded addresses
     * above; either one may be null while the other is set.
     */
    private String urlCustIdTypeFront;// 身份证正面 图片网址
    private String urlCustIdTypeBack;
    private String urlDrivingLicenseFront;
    private String urlDrivingLicenseBack;
    /**
     * The car picture pair, carPic and urlCarPic, is the last of the five picture slots.
     */
    private String urlCarPic;

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCustIdNo() {
        return custIdNo;
    }

    public void setCustIdNo(String custIdNo) {
        this.custIdNo = custIdNo;
    }

    public String getCustType() {
        return custType;
    }

    public void setCustType(String custType) {
        this.custType = custType;
    }

    public String getCustIdType() {
        return custIdType;
    }

    public void setCustIdType(String custIdType) {
        this.custIdType = custIdType;
    }

    public String getCustMobile() {
        return custMobile;
    }

    public void setCustMobile(String custMobile) {
        this.custMobile = custMobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentIdType() {
        return agentIdType;
    }

    public void setAgentIdType(String agentIdType) {
        this.agentIdType = agentIdType;
    }

    public String getAgentIdNo() {
        return agentIdNo;
    }

    public void setAgentIdNo(String agentIdNo) {
        this.agentIdNo = agentIdNo;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getCustIdTypeFront() {
        return custIdTypeFront;
    }

    /**
     * Stores the upload address only; it does not touch urlCustIdTypeFront.
     */
    public void setCustIdTypeFront(String custIdTypeFront) {
        this.custIdTypeFront = custIdTypeFront;
    }

    public String getCustIdTypeBack() {
        return custIdTypeBack;
    }

    public void setCustIdTypeBack(String custIdTypeBack) {
        this.custIdTypeBack = custIdTypeBack;
    }

    public String getDrivingLicenseFront() {
        return drivingLicenseFront;
    }

    public void setDrivingLicenseFront(String drivingLicenseFront) {
        this.drivingLicenseFront = drivingLicenseFront;
    }

    public String getDrivingLicenseBack() {
        return drivingLicenseBack;
    }

    public void setDrivingLicenseBack(String drivingLicenseBack) {
        this.drivingLicenseBack = drivingLicenseBack;
    }

    public String getCarPic() {
        return carPic;
    }

    public void setCarPic(String carPic) {
        this.carPic = carPic;
    }

    public String getUrlCustIdTypeFront() {
        return urlCustIdTypeFront;
    }

    public void setUrlCustIdTypeFront(String urlCustIdTypeFront) {
        this.urlCustIdTypeFront = urlCustIdTypeFront;
    }

    public String getUrlCustIdTypeBack() {
        return urlCustIdTypeBack;
    }

    public void setUrlCustIdTypeBack(String urlCustIdTypeBack) {
        this.urlCustIdTypeBack = urlCustIdTypeBack;
    }

    public String getUrlDrivingLicenseFront() {
        return urlDrivingLicenseFront;
    }

    public void setUrlDrivingLicenseFront(String urlDrivingLicenseFront) {
        this.urlDrivingLicenseFront = urlDrivingLicenseFront;
    }

    public String getUrlDrivingLicenseBack() {
        return urlDrivingLicenseBack;
    }

    public void setUrlDrivingLicenseBack(String urlDrivingLicenseBack) {
        this.urlDrivingLicenseBack = urlDrivingLicenseBack;
    }

    public String getUrlCarPic() {
        return urlCarPic;
    }

    public void setUrlCarPic(String urlCarPic) {
        this.urlCarPic = urlCarPic;
    }
}
