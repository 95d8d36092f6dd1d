/*
 * Carries a user's name, account and customer ids, one car number and a list of car numbers, with
 * plain accessors.
 */
package com.belrero.gxetc.model;

import java.util.ArrayList;

public class UserList {
    private String name;
    private String carNo;
    /**
     * The list is a raw ArrayList, so its element type is not checked when it is stored, and
     * readers must cast each element.
     */
    private ArrayList carNoList;
    private String accountId;
    private String custMastId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    /**
     * This returns the stored list itself, so adding to or removing from the result changes this
     * object's contents.
     */
    public ArrayList getCarNoList() {
        return carNoList;
    }

    public void setCarNoList(ArrayList carNoList) {
        this.carNoList = carNoList;
    }

    public String getCustMastId() {
        return custMastId;
    }

    public void setCustMastId(String custMastId) {
        this.custMastId = custMastId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
