/*
 * Holds one service outlet's details in public string fields that callers read and write directly.
 * toString renders all seventeen fields.
 */
package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: NetworkMDL网点
 */
public class NetworkMDL implements Serializable {
    /**
     * No meaning is stated for bX and bY; toString prints them last.
     */
    public String bX;
    public String bY;
    public String businessContent;//营业内容
    public String businessHours;//营业时间
    public String businessPointAddress;//网点地址
    public String businessPointId;//网点编号
    public String businessPointName;//网点名称
    public String businessServiceType;//网点类型
    public String businessServiceTypeStr;//网点类型描述
    public String businessType;//业务类型
    public String businessTypeStr;//业务类型描述
    public String cityId;//地市编号
    public String cityName;//地市名称
    public String cityZoneId;//县编号
    public String cityZoneName;//县名称
    public String mobiletelePhone;//电话
    /**
     * Distance is text, so sorting outlets by it as strings puts "10" before "9"; parse it first.
     */
    public String distance;// 离我们距离

	@Override
	public String toString() {
		// Each value is wrapped in single quotes, and a null field prints as 'null', e.g.
		// distance='null'; bX and bY come last though declared first.
		return "NetworkMDL{" +
				"businessContent='" + businessContent + '\'' +
				", businessHours='" + businessHours + '\'' +
				", businessPointAddress='" + businessPointAddress + '\'' +
				", businessPointId='" + businessPointId + '\'' +
				", businessPointName='" + businessPointName + '\'' +
				", businessServiceType='" + businessServiceType + '\'' +
				", businessServiceTypeStr='" + businessServiceTypeStr + '\'' +
				", businessType='" + businessType + '\'' +
				", businessTypeStr='" + businessTypeStr + '\'' +
				", cityId='" + cityId + '\'' +
				", cityName='" + cityName + '\'' +
				", cityZoneId='" + cityZoneId + '\'' +
				", cityZoneName='" + cityZoneName + '\'' +
				", mobiletelePhone='" + mobiletelePhone + '\'' +
				", distance='" + distance + '\'' +
				", bX='" + bX + '\'' +
				", bY='" + bY + '\'' +
				'}';
	}
}
