/*
 * Describes one phone model by brand, model and OS version, with two capability flags kept as text
 * rather than booleans.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 支持NFC的机型
 */
public class NFCMDL {
    private String brand;
    private String model;
    private String osVersion;
    /**
     * A check such as "true".equals(value) treats null and any other spelling, e.g. "TRUE", as
     * false.
     */
    private String canReadCard;// "true" 可读卡
    /**
     * Reading and recharging are separate flags, so one may be "true" while the other is not.
     */
    private String canRecharge;// "true" 可圈存

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getCanReadCard() {
        return canReadCard;
    }

    public void setCanReadCard(String canReadCard) {
        this.canReadCard = canReadCard;
    }

    public String getCanRecharge() {
        return canRecharge;
    }

    public void setCanRecharge(String canRecharge) {
        this.canRecharge = canRecharge;
    }
}
