/*
 * Looks up, adds and removes the load page setting stored for a map id, using the shared DBHelper
 * from CurrApplication.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.LoadPageSettingMDL;
import com.belrero.lib.db.DBHelper;

public class LoadPageSettingDAL {
	DBHelper dbHelper;
	Context mContext;

	public LoadPageSettingDAL(Context context) {
		mContext = context;
		dbHelper = CurrApplication.dbHelper;
	}

	public LoadPageSettingMDL selectByMapid(String mapid) {
		LoadPageSettingMDL LoadPageSetting = null;
		// Any exception from building or running the query yields null, so for callers null can
		// also mean the query failed.
		try {
			Selector selector = Selector.from(LoadPageSettingMDL.class).where(
					"mapid", "=", mapid);
			LoadPageSetting = (LoadPageSettingMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {
			LoadPageSetting = null;
		}
		return LoadPageSetting;
	}
	
	public boolean insertItem(LoadPageSettingMDL item){
		return dbHelper.insert(item);
	}
	
	public boolean deleteItem(LoadPageSettingMDL item){
		return dbHelper.delete(item);
	}
}
