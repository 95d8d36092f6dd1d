/*
 * Stores a version string for each table name as an xUtils database entity keyed by tablename.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class AppConfigMDL {
	/**
	 * Marks tablename as the primary key, so a table name maps to at most one stored version row.
	 */
	@Id
	private String tablename;
	private String tableversion;
	public String getTablename() {
		return tablename;
	}
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	public String getTableversion() {
		return tableversion;
	}
	public void setTableversion(String tableversion) {
		this.tableversion = tableversion;
	}
	
	
	
}
