/*
 * Row class for the xUtils database. @Id makes deviceid the primary key, and the type and road
 * fields are stored as plain strings, so the road is linked only by its id.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class DevicePoiMDL {
	@Id
	private String deviceid;		//设备ID
	private String devicetype;		//设备类型(DeviceTypeEnum)
	private String roadoldid;		//所属高速公路ID
	public String getDeviceid() {
		return deviceid;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	public String getDevicetype() {
		return devicetype;
	}
	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}
	public String getRoadoldid() {
		return roadoldid;
	}
	public void setRoadoldid(String roadoldid) {
		this.roadoldid = roadoldid;
	}
}
