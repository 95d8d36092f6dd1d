// Stand-in for xUtils 2's DbModel: one result row of DbUtils.findDbModelAll as column name -> text.
package com.lidroid.xutils.db.table;

import java.util.LinkedHashMap;

public class DbModel {
    private final LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

    public String getString(String columnName) { return data.get(columnName); }

    public LinkedHashMap<String, String> getDataMap() { return data; }
}
