/*
 * Adapts a station to the city-list widget's ContactItemInterface. getItemForIndex returns
 * fullName, getDisplayInfo returns orgaName and getCode returns orgaCode. The no-argument
 * constructor leaves all three null.
 */
package com.belrero.gxetc.model;

import com.liucanwen.citylist.widget.ContactItemInterface;

public class StationMDL implements ContactItemInterface {

    public StationMDL() {
    }

    /**
     * The third argument is stored as fullName through setFullName, so it becomes the value
     * getItemForIndex returns.
     */
    public StationMDL(String orgaCode, String orgaName, String allSpell) {
        this.orgaCode = orgaCode;
        this.orgaName = orgaName;
        setFullName(allSpell);
    }

    private String orgaCode;
    private String orgaName;
    private String fullName;

    @Override
    public String getItemForIndex() {
        return fullName;
    }

    @Override
    public String getDisplayInfo() {
        return orgaName;
    }

    @Override
    public String getCode() {
        return orgaCode;
    }

    public String getOrgaCode() {
        return orgaCode;
    }

    public void setOrgaCode(String orgaCode) {
        this.orgaCode = orgaCode;
    }

    public String getOrgaName() {
        return orgaName;
    }

    public void setOrgaName(String orgaName) {
        this.orgaName = orgaName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
