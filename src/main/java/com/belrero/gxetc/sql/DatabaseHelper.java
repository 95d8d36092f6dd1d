/*
 * Creates the local tables and refreshes each reference table from server JSON whenever the
 * server's version is newer than the one stored through AppConfigDAL. Each update method asks
 * isUpdate with that table's GlobalData key. Only then does it parse the data array, replace the
 * table's rows through that table's DAL, and record the new version once the insert succeeds. The
 * constructor creates the tables the DAL classes query, so it must run before they are used.
 * updateMinSimpleMaps stands apart: it only turns a response into maps and touches no table.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.AppConfigMDL;
import com.belrero.gxetc.model.DevicePoiMDL;
import com.belrero.gxetc.model.LoadPageSettingMDL;
import com.belrero.gxetc.model.RoadOldMDL;
import com.belrero.gxetc.model.RoadPoiMDL;
import com.belrero.gxetc.model.SimpleMapRoadOldMDL;
import com.belrero.lib.db.DBHelper;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper {
	public static String DATABASE_NAME=CurrApplication.DATABASE_NAME;
	public static int DATABASE_VERSION=CurrApplication.DATABASE_VERSION;
	Context mContext;
	DBHelper dbHelper;
	
	public DatabaseHelper(Context mContext) {
		this.mContext = mContext;
		dbHelper=CurrApplication.dbHelper;
		// Runs on every construction, so each new DatabaseHelper asks DBHelper to create all six
		// tables again.
		initTable();
	}
	
	private void initTable(){
		dbHelper.createTable(AppConfigMDL.class);
		dbHelper.createTable(DevicePoiMDL.class);
		dbHelper.createTable(RoadOldMDL.class);
		dbHelper.createTable(RoadPoiMDL.class);
		dbHelper.createTable(LoadPageSettingMDL.class);
		dbHelper.createTable(SimpleMapRoadOldMDL.class);
	}
		
	// 本地无记录或传入版本更高时需要更新
	public boolean isUpdate(float version,String name) {
		AppConfigDAL configDal=new AppConfigDAL(mContext);
		AppConfigMDL item=configDal.selectByName(name);
		if(item==null){
			return true;
		}
		// The stored version is text read back as a float. For example, a stored "1.0" against a
		// passed 1.5 gives true, while a passed 1.0 gives false, so an equal version is never
		// reapplied.
		float currVersion=StringUtils.Convert2Float(item.getTableversion());
		if(version>currVersion){
			return true;
		}
		return false;
	}
	
	public void updateRoadOld(float version, JSONObject dataObject) {
		if (isUpdate(version,GlobalData.SQL_RoadOld)) {
			inSertRoadOld(version,dataObject);
		}
	}

	private void inSertRoadOld(float version, JSONObject dataObject) {
		RoadOldDAL dal= new RoadOldDAL(mContext);
		List<RoadOldMDL> list=(List<RoadOldMDL>) FastJsonUtils.parseDataArrayJSON(dataObject, RoadOldMDL.class);
		// A null or empty list leaves both the table and its stored version untouched, so a later
		// call with the same version tries again.
		if(list!=null&&list.size()>0){
			// Old rows go first so that the table holds only this batch. The version is written
			// only after insertAll succeeds, so a failed insert keeps the old version and a later
			// call retries.
			dal.deleteTable();
			if(dal.insertAll(list)){
				AppConfigDAL configDal=new AppConfigDAL(mContext);
				// version+"" turns the float into text; for example, 2.0f is stored as "2.0".
				configDal.updateVersion(version+"", GlobalData.SQL_RoadOld);
			}
		}
	}
	
	public void updateRoadPoi(float version, JSONObject dataObject) {
		if (isUpdate(version,GlobalData.SQL_RoadPoi)) {
			inSertRoadPoi(version,dataObject);
		}
	}

	private void inSertRoadPoi(float version, JSONObject dataObject) {
		RoadPoiDAL dal= new RoadPoiDAL(mContext); 
		// Uses the same delete, insert, then record-version sequence as inSertRoadOld, keyed by
		// GlobalData.SQL_RoadPoi.
		List<RoadPoiMDL> list=(List<RoadPoiMDL>) FastJsonUtils.parseDataArrayJSON(dataObject, RoadPoiMDL.class);
		if(list!=null&&list.size()>0){
			dal.deleteTable();
			if(dal.insertAll(list)){
				AppConfigDAL configDal=new AppConfigDAL(mContext);
				configDal.updateVersion(version+"", GlobalData.SQL_RoadPoi);
			}
		}
	}
	
	public void updateDevicePoi(float version, JSONObject dataObject) {
		if (isUpdate(version,GlobalData.SQL_DevicePoi)) {
			inSertDevicePoi(version,dataObject);
		}
	}

	private void inSertDevicePoi(float version, JSONObject dataObject) {
		DevicePoiDAL dal= new DevicePoiDAL(mContext); 
		// Uses the same sequence, keyed by GlobalData.SQL_DevicePoi.
		List<DevicePoiMDL> list=(List<DevicePoiMDL>) FastJsonUtils.parseDataArrayJSON(dataObject, DevicePoiMDL.class);
		if(list!=null&&list.size()>0){
			dal.deleteTable();
			if(dal.insertAll(list)){
				AppConfigDAL configDal=new AppConfigDAL(mContext);
				configDal.updateVersion(version+"", GlobalData.SQL_DevicePoi);
			}
		}
	}
	
	public void updateSimpleMapRoadOld(float version, JSONObject dataObject) {
		if (isUpdate(version,GlobalData.SQL_SimpleMapRoadOld)) {
			inSertSimpleMapRoadOld(version,dataObject);
		}
	}

	private void inSertSimpleMapRoadOld(float version, JSONObject dataObject) {
		SimpleMapRoadOldDAL dal= new SimpleMapRoadOldDAL(mContext); 
		// Uses the same sequence, keyed by GlobalData.SQL_SimpleMapRoadOld.
		List<SimpleMapRoadOldMDL> list=(List<SimpleMapRoadOldMDL>) FastJsonUtils.parseDataArrayJSON(dataObject, SimpleMapRoadOldMDL.class);
		if(list!=null&&list.size()>0){
			dal.deleteTable();
			if(dal.insertAll(list)){
				AppConfigDAL configDal=new AppConfigDAL(mContext);
				configDal.updateVersion(version+"", GlobalData.SQL_SimpleMapRoadOld);
			}
		}
	}
	
	//更新小地图列表
	public List<HashMap<String,String>> updateMinSimpleMaps( JSONObject dataObject) {
		// Status "ok" matches in any letter case. Each entry's "url" comes from the element's
		// "filename" field. Any exception, such as a null dataObject or a missing status, is
		// swallowed and the maps added so far are returned, so the result is never null but may be
		// partial.
		List<HashMap<String,String>> mapList=new ArrayList<HashMap<String,String>>();
		try {
			String status= dataObject.getString("status");
			if(status.equalsIgnoreCase("ok")){
			    JSONArray array=dataObject.getJSONArray("data");
				for(int i=0;i<array.size();i++){
					HashMap<String,String> item=new HashMap<String, String>();
					item.put("url", array.getJSONObject(i).getString("filename"));
					item.put("mapid", array.getJSONObject(i).getString("mapid"));
					item.put("name", array.getJSONObject(i).getString("name"));
					mapList.add(item);
				}		
			}
		} catch (Exception e) {}
		return mapList;
	}
}
