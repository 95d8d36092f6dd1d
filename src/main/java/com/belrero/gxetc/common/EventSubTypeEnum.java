/*
 * Maps event subtype codes to constants by scanning values(). For example, "1015003" gives 施工, and
 * any unlisted code, including null, gives null, so callers must check the result for null.
 */
package com.belrero.gxetc.common;

public enum EventSubTypeEnum {
	拥堵("1015001"),
	事故("1015002"),
	施工("1015003"),
	遗洒("1015004"),
	积水("1015005"),
	管制("1015006"),
	卖萌("1015007"),
	吐槽("1015008"),
	叹气("1015009");

	private final String typeCode;

	EventSubTypeEnum(String code) {
		typeCode = code;
	}

	public String getCode() {
		return this.typeCode;
	}

	public static EventSubTypeEnum getEventSubTypeEnum(String code){
		for (EventSubTypeEnum eventSubTypeEnum:EventSubTypeEnum.values()){
			if (eventSubTypeEnum.getCode().equals(code)){
				return eventSubTypeEnum;
			}
		}
		return null;
	}
}
