/*
 * Builds xUtils DbUtils.DaoConfig objects, either with the fixed database name and version 1 or
 * with a name and version supplied by the caller.
 */
package com.belrero.lib.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 数据库配置
 */
public class DbConfig {
	 // 数据库名称
    public final static String DB_NAME = "belrero_db";
    
    // 数据库版本号
    public final static int DB_VERSION = 1;

    // 获取配置
    public static DbUtils.DaoConfig getConfig(Context context) {
        // The config gets the application context rather than the one passed in, unlike the
        // three-argument overload.
        DbUtils.DaoConfig config = new DbUtils.DaoConfig(context.getApplicationContext());
        config.setDbName(DB_NAME);
        config.setDbVersion(DB_VERSION);
        return config;
    }
    
    /**
     * 获取配置 
     * @param context
     * @param dbName 数据库名称
     * @param dbVersion 数据库版本号
     * @return
     */
    public static DbUtils.DaoConfig getConfig(Context context,String dbName,int dbVersion){
    	 // Here the context is used exactly as passed.
    	 DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
         config.setDbName(dbName);
         config.setDbVersion(dbVersion);
         return config;
    }
}
