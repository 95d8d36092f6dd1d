package com.belrero.lib.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 本地数据库辅助类
 */
public class DBHelper {
	/**
	 * One shared instance. db is static too, so every caller works on the same database.
	 */
	private static DBHelper instance;
	private static DbUtils db;
	private static Context mContext;
	
	/**
	 * 获取当前实例
	 * @param context
	 * @return
	 */
	public static DBHelper getInstance(Context context){
		// The context is replaced on every call, even when the instance already exists. createDB
		// uses whichever context was passed last.
		mContext = context;
		if(instance==null)
			instance = new DBHelper();
		return instance;
	}
	
	/**
	 * 获取当前数据库对象
	 * @return
	 */
	public static DbUtils getDBUtils(){
		// Null until createDB has run.
		return db;
	}
	
	/**
	 * 创建数据库
	 * @param dbName 数据库名称
	 * @param dbVersion 数据库版本号
	 */
	public void createDB(String dbName,int dbVersion){
		// createDB must run before any other method, or the calls on db throw
		// NullPointerException. Calling it again replaces db for all callers.
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(mContext);
		daoConfig.setDbName(dbName);
		daoConfig.setDbVersion(dbVersion);
		db = DbUtils.create(daoConfig);
	}
	
	/**
	 * 创建数据表
	 * @param object 数据表的结构实体
	 * @return
	 */
	public boolean createTable(Class<?> object) {
		// Every method here prints a DbException and returns false or null instead of throwing.
		try {
			db.createTableIfNotExist(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}	

	/**
	 * 创建数据表
	 * @param object 数据表的结构实体
	 * @return
	 */
	public boolean createTableByObject(Object object) {
		try {
			// Creates the table for the object's class without writing a row.
			db.createTableIfNotExist(object.getClass());
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 删除数据表
	 * @param object 数据表的结构实体
	 * @return
	 */
	public boolean deleteTable(Class<?> object) {
		try {
			db.dropTable(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 插入数据
	 * @param object 插入的数据对象
	 * @return
	 */
	public boolean insert(Object object) {
		try {
			db.save(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 *批量插入
	 * @param object 
	 * @return
	 */
	public boolean insertList(List<?> object) {
		try {
			db.saveAll(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 插入或者更新集合  如果没有数据则新增数据否则更新该数据
	 * @param object
	 * @return
	 */
	public boolean insertOrUpdateList(List<?> object) {
		try {
			// Each element is inserted or updated depending on whether its id already exists.
			db.saveOrUpdateAll(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * 删除数据
	 * @param object
	 * @return
	 */
	public boolean delete(Object object){
		try {
			db.delete(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 根据条件删除数据 
	 * @param object
	 * @param wb
	 * @return
	 */
	public boolean deleteByWhere(Class<?> object,WhereBuilder wb){
		try {
			db.delete(object,wb);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 删除id数据
	 * @param object 数据对象
	 * @param id 
	 * @return
	 */
	public boolean delete(Class<?> object,Object id){
		try {
			// Deletes the single row whose primary key equals id.
			db.deleteById(object,id);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 批量删除数据
	 * @param object
	 * @return
	 */
	public boolean deleteList(List<?> object){
		try {
			db.deleteAll(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 删除全部数据
	 * @param object
	 * @return
	 */
	public boolean deleteAll(Class<?> object){
		try {
			db.deleteAll(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 更新数据
	 * @param object
	 * @return
	 */
	public boolean update(Object object) {
		try {
			db.update(object);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 更新列
	 * @param object
	 * @param columnName
	 * @return
	 */
	public boolean update(Object object, String columnName) {
		try {
			db.update(object,columnName);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 更新列
	 * @param object1
	 * @param wb
	 * @param createColumns
	 * @return
	 */
	public boolean update(Object object1,WhereBuilder wb,String createColumns) {
		try {
			db.update(object1,wb,createColumns);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * 更新全部
	 * @param object
	 * @param wb
	 * @param createColumns
	 * @return
	 */
	public boolean updateAll(List<?> object,WhereBuilder wb,String createColumns) {
		try {
			db.updateAll(object,wb,createColumns);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	
	
	/**
	 * 查询数据
	 * @param object
	 * @param id
	 * @return
	 */
	public Object select(Class<?> object,Object id){
		try {
			// Null means either no row or a failed query. Callers cannot tell these apart.
			return db.findById(object, id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询数据
	 * @param object
	 * @return
	 */
	public List<?> selectAll(Class<?> object){
		try {
			// Null here means a failure. An empty table gives whatever findAll returns.
			return db.findAll(object);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * 查询数据,配合Selector类完成条件查询
	 * 
	 * Selector.from(object).where("valid","=",1);
	 * 
	 * @param selector
	 * @return
	 */
	public List<?> select(Selector selector){
		try {
			return db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	
	/**
	 * 查询数据,配合DbModelSelector类完成条件查询
	 * 
	 * DbModelSelector.select("columnName").from(object).where("valid","=",1);
	 * 
	 * @param dbModelSelector
	 * @return
	 */
	public List<?> selectModels(DbModelSelector dbModelSelector){
		try {
			return db.findDbModelAll(dbModelSelector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * 查询单条数据,配合Selector类完成条件查询
	 * 
	 * Selector.from(object).where("valid","=",1);
	 * 
	 * @param selector
	 * @return
	 */
	public Object selectItem(Selector selector){
		try {
			// Only the first matching row is returned.
			return db.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
}
