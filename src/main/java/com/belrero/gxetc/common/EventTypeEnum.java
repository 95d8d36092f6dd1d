/*
 * Maps event type codes to constants by scanning values(). For example, "1006005" gives 管制事件, and
 * an unlisted or null code gives null, not 未知.
 */
package com.belrero.gxetc.common;

public enum EventTypeEnum {
	交通事件("1006001"),
	施工事件("1006002"),
	出行提示("1006003"),
	管制事件("1006005"),
	未知("");

	private final String typeCode;

	EventTypeEnum(String code) {
		typeCode = code;
	}

	public String getCode() {
		return this.typeCode;
	}

	public static EventTypeEnum getEventTypeEnum(String code){
		for (EventTypeEnum eventTypeEnum:EventTypeEnum.values()){
			if (eventTypeEnum.getCode().equals(code)){
				return eventTypeEnum;
			}
		}
		return null;
	}
}
