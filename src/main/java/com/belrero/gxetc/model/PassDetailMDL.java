package com.belrero.gxetc.model;

import java.io.Serializable;

/**
 * @Description: PassDetail过车记录
 */
public class PassDetailMDL implements Serializable {
	
	/**
	 * Public fields without accessors. Fee and times are strings as received.
	 */
	public String cardid;//卡
	public String enStation;//入口站
	public String entimeStr;//入口时间
	public String exstation;//出口站
	public String extimeStr;//出口时间
	public String fee;//通行费
	public String vehicleclass;//车型
	public String clearDate;//清分日期
	public String carLicense;// 车牌号
}
