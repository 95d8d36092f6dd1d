/*
 * xUtils database row for a point of interest on a highway. @Id makes poiid the key, and the road
 * is linked only by its id string.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class RoadPoiMDL {
	@Id
	private String poiid;		//兴趣点ID
	private String name;		//名称
	private String roadoldid;		//所属高速公路ID
	private String pointtype;		//类型(PoiTypeEnum)
	/**
	 * Because the field name contains an underscore, its accessors are getPrice_stationcode and
	 * setPrice_stationcode, and renaming the field changes those names too.
	 */
	private String price_stationcode;		//收费站编码
	private String city;		//所在城市
	public String getPoiid() {
		return poiid;
	}
	public void setPoiid(String poiid) {
		this.poiid = poiid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRoadoldid() {
		return roadoldid;
	}
	public void setRoadoldid(String roadoldid) {
		this.roadoldid = roadoldid;
	}
	public String getPointtype() {
		return pointtype;
	}
	public void setPointtype(String pointtype) {
		this.pointtype = pointtype;
	}
	public String getPrice_stationcode() {
		return price_stationcode;
	}
	public void setPrice_stationcode(String price_stationcode) {
		this.price_stationcode = price_stationcode;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
