package com.belrero.gxetc.common;

public enum NearTypeEnum {
	违法缴纳点("1013002"),
	违法处理点("1013001");

	private final String typeCode;

	NearTypeEnum(String code) {
		typeCode = code;
	}

	public String getCode() {
		return this.typeCode;
	}

	/**
	 * Matches the full code string and returns null for a null or unlisted code.
	 */
	public static NearTypeEnum getNearTypeEnum(String code){
		for (NearTypeEnum enearTypeEnum:NearTypeEnum.values()){
			if (enearTypeEnum.getCode().equals(code)){
				return enearTypeEnum;
			}
		}
		return null;
	}
}
