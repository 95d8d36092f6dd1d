/*
 * Holds the three values read from an identity card (name, number and address) as strings; nothing
 * here checks the number's format or length.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 身份证识别结果
 */
public class IDInfo {
    private String idName;
    private String idNo;
    private String idAddress;

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getIdAddress() {
        return idAddress;
    }

    public void setIdAddress(String idAddress) {
        this.idAddress = idAddress;
    }
}
