/*
 * Stores published simple map records, which are looked up by mapid or by pubcode through the
 * shared DBHelper from CurrApplication. Insert takes a whole list, and both delete and deleteTable
 * act on the full table rather than on single rows.
 */
package com.belrero.gxetc.sql;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.SimpleMapsPubMDL;
import com.belrero.lib.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class SimpleMapPubDAL {
	DBHelper dbHelper;
	Context mContext;
	public SimpleMapPubDAL(Context context) {
		mContext=context;
		dbHelper=CurrApplication.dbHelper;
	}
	/**
	 * 查询所有Pub
	 */
	public List<SimpleMapsPubMDL> Select() {
			// A failure gives an empty list rather than null.
			try {
				return (List<SimpleMapsPubMDL>) dbHelper
						.selectAll(SimpleMapsPubMDL.class);
			} catch (Exception e) { }
			return new ArrayList<SimpleMapsPubMDL>();
	}
	/**
	 * 删除
	 */
	public boolean delete(){
		return dbHelper.deleteAll(SimpleMapsPubMDL.class);
	}
	/**
	 * 根据mapid查询列表
	 */
	public List<SimpleMapsPubMDL> SelectByMapid(String mapid) {
		// Returns every row for a mapid as a list. The Select(String) overload below uses the same
		// condition but returns a single row.
		Selector selector = Selector.from(SimpleMapsPubMDL.class)
				.where("mapid", "=", mapid);
		try {
			return (List<SimpleMapsPubMDL>)dbHelper
					.select(selector);
		} catch (Exception e) {
		}
		return new ArrayList<SimpleMapsPubMDL>();
	}
	/**
	 * 根据mapid查询单个
	 */
	public SimpleMapsPubMDL Select(String mapid) {
		// item stays null and is returned only when the query throws, because a successful query
		// returns straight from the try.
		SimpleMapsPubMDL item=null;
		Selector selector = Selector.from(SimpleMapsPubMDL.class)
				.where("mapid", "=", mapid);
		try {
			return (SimpleMapsPubMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {
			item=null;
		}
		return item;
	}
	
	/**
	 * 插入
	 */
	public boolean Insert(List<SimpleMapsPubMDL> item){
		return dbHelper.insertList(item);
	}
	/**
	 * 根据pubcode查询
	 */
	public SimpleMapsPubMDL SelectByPubCode(String pubCode){	
		// Follows the same pattern as Select(String), except that the match is on pubcode.
		SimpleMapsPubMDL item=null;
		Selector selector = Selector.from(SimpleMapsPubMDL.class)
				.where("pubcode", "=", pubCode);
		try {
			return (SimpleMapsPubMDL) dbHelper
					.selectItem(selector);
		} catch (Exception e) {
			item=null;
		}
		return item;
	}
	public boolean deleteTable(){
		return dbHelper.deleteTable(SimpleMapsPubMDL.class);
	}
}
