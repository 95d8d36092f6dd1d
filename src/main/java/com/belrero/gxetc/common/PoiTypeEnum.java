package com.belrero.gxetc.common;

/**
 * Codes from several prefixes share this enum, and lookups compare the whole string.
 */
public enum PoiTypeEnum {
	收费站("1002001"),
	全部服务区("1003001"),
	只有吃饭服务区("1003002"),
	只有加油站服务区("1003003"),
	停车服务区("1003004"),
	互通立交("1002003"),
	沿途景点("1011006");
	private final String typeCode;

	PoiTypeEnum(String code) {
		typeCode = code;
	}

	public String getCode() {
		return this.typeCode;
	}

	/**
	 * Returns null for a null or unmatched code.
	 */
	public static PoiTypeEnum getPoiTypeEnum(String code){
		for (PoiTypeEnum poiTypeEnum:PoiTypeEnum.values()){
			if (poiTypeEnum.getCode().equals(code)){
				return poiTypeEnum;
			}
		}
		return null;
	}
}
