/*
 * Maps device type codes to enum constants. getDeviceTypeEnum scans values() in order. For
 * example, "1004005" gives VMS, while a null or unlisted code gives 未知, so the result is never
 * null.
 */
package com.belrero.gxetc.common;

public enum DeviceTypeEnum {
	CCTV("1004001"),
	超速仪("1004002"),
	超速仪起("1004003"),
	超速仪止("1004004"),
	VMS("1004005"),
	未知("");

	private final String typeCode;

	DeviceTypeEnum(String code) {
		typeCode = code;
	}

	public String getCode() {
		return this.typeCode;
	}

	public static DeviceTypeEnum getDeviceTypeEnum(String code){
		for (DeviceTypeEnum deviceTypeEnum:DeviceTypeEnum.values()){
			if (deviceTypeEnum.getCode().equals(code)){
				return deviceTypeEnum;
			}
		}
		return DeviceTypeEnum.未知;
	}
}
