/*
 * Reads and replaces device POI rows through the shared DBHelper. DatabaseHelper refreshes the
 * whole table by calling deleteTable and then insertAll.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.DevicePoiMDL;
import com.belrero.lib.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class DevicePoiDAL {
	DBHelper dbHelper;
	Context mContext;
	public DevicePoiDAL(Context context) {
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}

	public DevicePoiMDL selectByDeviceId(String code) {
		Selector selector = Selector.from(DevicePoiMDL.class)
				.where("deviceid", "=", code);
		// Any failure in the lookup is swallowed and reported as null.
		try {
			return (DevicePoiMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {					
		}
		return null;
	}

	/**
	 * Matches rows that have both the given devicetype and the given roadoldid. On failure it
	 * returns an empty list rather than null, so callers can iterate without a null check.
	 */
	public List<DevicePoiMDL> selectByType(String devicetype,String roadid) {
		Selector selector = Selector.from(DevicePoiMDL.class)
				.where("devicetype", "=", devicetype)
				.and(WhereBuilder.b("roadoldid", "=", roadid));
		try {
			return  (List<DevicePoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return new ArrayList<DevicePoiMDL>();
	}

	public List<DevicePoiMDL> selectAll() {
		try {
			return (List<DevicePoiMDL>) dbHelper
					.selectAll(DevicePoiMDL.class);
		} catch (Exception e) {
		}
		return new ArrayList<DevicePoiMDL>();
	}
	/**
	 * 插入集合
	 */
	public boolean insertAll( List<DevicePoiMDL> list) {
		return dbHelper.insertList(list);
	}
	/**
	 * 删除
	 */
	public boolean deletAll() {
		return dbHelper.deleteAll(DevicePoiMDL.class);
	}
	
	public boolean deleteTable() {
		return dbHelper.deleteTable(DevicePoiMDL.class);
	}
}
