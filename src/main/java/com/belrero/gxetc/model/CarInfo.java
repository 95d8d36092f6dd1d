/*
 * A holder for carNo, carVin and carModel, each a string. The setters store values as given, null
 * included, with no checks.
 */
package com.belrero.gxetc.model;

/**
 * @Description: 行驶证识别结果
 */
public class CarInfo {
    private String carNo;
    private String carVin;
    private String carModel;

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

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }
}
