/*
 * xUtils database row holding only its primary key, the map id.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class LoadPageSettingMDL {
	@Id
	private String mapid;		//小地图ID
	public String getMapid() {
		return mapid;
	}
	public void setMapid(String mapid) {
		this.mapid = mapid;
	}
}
