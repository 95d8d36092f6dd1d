/*
 * Queries road POI rows by id, name, road, point type, city or price station code, and supports
 * the full replace that DatabaseHelper performs with deleteTable then insertAll. Every query
 * swallows exceptions, but the fallback differs. Single-row lookups give null, and most list
 * queries give an empty list. SelectLikeName and SelectTypeByCity give null instead, so their
 * callers need a null check.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.RoadPoiMDL;
import com.belrero.lib.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class RoadPoiDAL {
	DBHelper dbHelper;
	Context mContext;
	public RoadPoiDAL(Context context) {
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}
	/**
	 * 根据PoiId查询
	 */
	public RoadPoiMDL selectByPoiid(String poiid) {
		RoadPoiMDL roadPoi=null;
		try {
			Selector selector = Selector.from(RoadPoiMDL.class)
					.where("poiid", "=", poiid);
			roadPoi= (RoadPoiMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {					
			roadPoi=null;
		}
		return roadPoi;
	}

	public RoadPoiMDL SelectByName(String poiName) {
		try {
			Selector selector = Selector.from(RoadPoiMDL.class)
					.where("name", "=", poiName);
			return  (RoadPoiMDL)dbHelper
					.selectItem(selector);
		} catch (Exception e) {					
		}
		return null;
	}

	public List<RoadPoiMDL> SelectLikeName(String poiName) {
		try {
			Selector selector = Selector.from(RoadPoiMDL.class)
					.where("name", "like", poiName);
			return  (List<RoadPoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return null;
	}

	public List<RoadPoiMDL> SelectByroadid(String roadoldid) {
		try {
			// Returns all POIs on one road, or an empty list if the query throws.
			Selector selector = Selector.from(RoadPoiMDL.class).where("roadoldid", "=", roadoldid);
			return  (List<RoadPoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return new ArrayList<RoadPoiMDL>();
	}

	public List<RoadPoiMDL> SelectByType(String type) {
		try {
			Selector selector = Selector.from(RoadPoiMDL.class).where("pointtype", "=", type);
			return  (List<RoadPoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return new ArrayList<RoadPoiMDL>();
	}

	public List<RoadPoiMDL> SelectTypeByRoadid(String roadoldid,String type) {
		try {
			// Both conditions must hold: only rows of the given pointtype that lie on the given
			// roadoldid are returned.
			Selector selector = Selector.from(RoadPoiMDL.class).where("pointtype", "=", type).and(WhereBuilder.b("roadoldid", "=", roadoldid));
			return  (List<RoadPoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return new ArrayList<RoadPoiMDL>();
	}

	public RoadPoiMDL SelectByPriceCode(String code) {
		try {
			// Looks up a single row by price_stationcode, returning null if the query throws.
			Selector selector = Selector.from(RoadPoiMDL.class).where("price_stationcode", "=", code);
			return  (RoadPoiMDL)dbHelper
					.selectItem(selector);
		} catch (Exception e) {					
		}
		return null;
	}

	public List<RoadPoiMDL> SelectTypeByCity(String city,String type) {
		try {
			// Filters by pointtype and city together. Unlike SelectTypeByRoadid, a failure here
			// returns null rather than an empty list.
			Selector selector = Selector.from(RoadPoiMDL.class).where("pointtype", "=", type).and(WhereBuilder.b("city", "=", city));
			return  (List<RoadPoiMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {					
		}
		return null;
	}

	public List<RoadPoiMDL> selectAll() {
		try {
			return (List<RoadPoiMDL>) dbHelper
					.selectAll(RoadPoiMDL.class);
		} catch (Exception e) {
		}
		return new ArrayList<RoadPoiMDL>();
	}

	public boolean insertAll( List<RoadPoiMDL> list) {
		return dbHelper.insertList(list);
	}

	public boolean deletAll() {
		return dbHelper.deleteAll(RoadPoiMDL.class);
	}
	
	public boolean deleteTable() {
		return dbHelper.deleteTable(RoadPoiMDL.class);
	}
}
