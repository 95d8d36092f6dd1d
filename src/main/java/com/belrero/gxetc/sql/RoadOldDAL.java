/*
 * Queries road rows by id, by a list of collected ways, or by partial short name. It also supports
 * the full replace that DatabaseHelper performs with deleteTable followed by insertAll.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CollectionWayMDL;
import com.belrero.gxetc.model.RoadOldMDL;
import com.belrero.lib.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class RoadOldDAL {
	DBHelper dbHelper;
	Context mContext;
	public RoadOldDAL(Context context) {
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}

	public RoadOldMDL selectByRoadOldid(String roadoldid) {
		RoadOldMDL roadOld=null;
		try {
			Selector selector = Selector.from(RoadOldMDL.class)
					.where("roadoldid", "=", roadoldid);
			 roadOld= (RoadOldMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {					
			roadOld=null;
		}
		return roadOld;
	}

	public List<RoadOldMDL> selectByRoadOldIds(List<CollectionWayMDL> ways) {
		// Gathers each way's roadoldid into an array for one IN query; for example, three ways
		// give three ids in one selector. There is no catch here, so unlike the other queries in
		// this class, a query failure reaches the caller.
		String[] roadoldids=new String[ways.size()];
		for(int i=0;i<ways.size();i++){
			roadoldids[i]=ways.get(i).getRoadoldid();
		}
		Selector selector = Selector.from(RoadOldMDL.class)
				.where("roadoldid", "in", roadoldids);
		return (List<RoadOldMDL>) dbHelper.select(selector);
	}
	/**
	 * 模糊查询
	 */
	public List<RoadOldMDL> selectByName(String name) {
		try {
			Selector selector = Selector.from(RoadOldMDL.class)
					.where("shortname", " like ", "%"+name+"%");
			return  (List<RoadOldMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return new ArrayList<RoadOldMDL>();
	}
	/**
	 * 查询所有高速名称
	 */
	public List<RoadOldMDL> selectAll() {
		try {
			return (List<RoadOldMDL>) dbHelper
					.selectAll(RoadOldMDL.class);
		} catch (Exception e) {
		}
		return new ArrayList<RoadOldMDL>();
	}
	/**
	 * 插入集合
	 */
	public boolean insertAll( List<RoadOldMDL> list) {
		return dbHelper.insertList(list);
	}
	/**
	 * 删除
	 */
	public boolean deletAll() {
		return dbHelper.deleteAll(RoadOldMDL.class);
	}
	
	public boolean deleteTable() {
		return dbHelper.deleteTable(RoadOldMDL.class);
	}
}
