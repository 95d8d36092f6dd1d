/*
 * Holds the rows linking simple maps to roads, keyed by roadoldid. DatabaseHelper refreshes this
 * table in full, with deleteTable then insertAll, whenever a newer version arrives.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.SimpleMapRoadOldMDL;
import com.belrero.lib.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class SimpleMapRoadOldDAL {
	DBHelper dbHelper;
	Context mContext;
	public SimpleMapRoadOldDAL(Context context) {
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}

	public SimpleMapRoadOldMDL selectByRoadOldid(String roadoldid) {
		// A failed lookup returns null, while selectAll returns an empty list on failure, so
		// callers must check the two results differently.
		try {
			Selector selector = Selector.from(SimpleMapRoadOldMDL.class)
					.where("roadoldid", "=", roadoldid);
			return  (SimpleMapRoadOldMDL)dbHelper
					.selectItem(selector);
		} catch (Exception e) {
		}
		return null;
	}

	public List<SimpleMapRoadOldMDL> selectAll() {
		try {
			return (List<SimpleMapRoadOldMDL>) dbHelper
					.selectAll(SimpleMapRoadOldMDL.class);
		} catch (Exception e) {
		}
		return new ArrayList<SimpleMapRoadOldMDL>();
	}

	public boolean insertAll( List<SimpleMapRoadOldMDL> list) {
		return dbHelper.insertList(list);
	}

	public boolean deletAll() {
		return dbHelper.deleteAll(SimpleMapRoadOldMDL.class);
	}
	
	public boolean deleteTable() {
		return dbHelper.deleteTable(SimpleMapRoadOldMDL.class);
	}
}
