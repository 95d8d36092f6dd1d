/*
 * Keeps one row per named table that records the version of that table's data. Rows are read by
 * name and written back by updateVersion, using the application-wide DBHelper held by
 * CurrApplication.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.AppConfigMDL;
import com.belrero.lib.db.DBHelper;

public class AppConfigDAL {
	DBHelper dbHelper;
	Context mContext;
	public AppConfigDAL(Context context){
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}
	/**
	 * 查询
	 */
	public AppConfigMDL selectByName(String name){
		Selector selector= Selector.from(AppConfigMDL.class).where("tablename", "=", name);
		return (AppConfigMDL)dbHelper.selectItem(selector);
	}
	/**
	 * 更新版本号
	 */
	public boolean updateVersion(String version,String name){
		// Acts as an upsert: a name with no row gets a new row, and otherwise the found row keeps
		// its identity and only its version changes, so repeated calls do not add a second row for
		// the same name.
		AppConfigMDL item=selectByName(name);
		if(item==null){
			item=new AppConfigMDL();
			item.setTablename(name);
			item.setTableversion(version+"");
			return dbHelper.insert(item);
		}else{
			item.setTableversion(version+"");
			return dbHelper.update(item);
		}	
	}
	/**
	 * 全删
	 */
	public boolean deletAll(){
		return dbHelper.deleteAll(AppConfigMDL.class);
	}
}
