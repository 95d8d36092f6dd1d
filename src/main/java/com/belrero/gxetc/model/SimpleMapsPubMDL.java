/*
 * xUtils database row keyed by publish code, each holding one map id; nothing stops several codes
 * from pointing to the same map.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class SimpleMapsPubMDL {
	@Id
	private String pubcode;		//发布编码
	private String mapid;		//小地图ID
	public String getPubcode() {
		return pubcode;
	}
	public void setPubcode(String pubcode) {
		this.pubcode = pubcode;
	}
	public String getMapid() {
		return mapid;
	}
	public void setMapid(String mapid) {
		this.mapid = mapid;
	}
}
