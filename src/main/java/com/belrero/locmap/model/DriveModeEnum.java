package com.belrero.locmap.model;

/**
 * 驾车路径规划策略，code 即 AMapNavi.calculateDriveRoute 的 strategy 参数
 */
public enum DriveModeEnum {
	DrivingDefault(0);	//速度优先（高德默认策略）

	private final int code;

	DriveModeEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
