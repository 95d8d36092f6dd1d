/*
 * Bundles an apply id with person and car details for vehicle checking. Serializing it also
 * serializes both nested objects, which must then be serializable too.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: 校验用户车辆Dto
 */
public class CheckApplyCardInfoDto implements Serializable {
    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    private int applyId;
	
	private MyInfoNewDto persionDto;
	
	private CarInfoNewDto carDto;

	public int getApplyId() {
		return applyId;
	}

	public void setApplyId(int applyId) {
		this.applyId = applyId;
	}

	public MyInfoNewDto getPersionDto() {
		return persionDto;
	}

	public void setPersionDto(MyInfoNewDto persionDto) {
		this.persionDto = persionDto;
	}

	public CarInfoNewDto getCarDto() {
		return carDto;
	}

	public void setCarDto(CarInfoNewDto carDto) {
		this.carDto = carDto;
	}
}
