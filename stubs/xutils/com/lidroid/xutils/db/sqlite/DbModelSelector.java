// Stand-in for xUtils 2's DbModelSelector: chosen columns of a model's table plus a condition, read as DbModel rows.
package com.lidroid.xutils.db.sqlite;

public class DbModelSelector {
    private final Selector selector;
    private String[] columns;

    private DbModelSelector(Class<?> entityType) { selector = Selector.from(entityType); }

    public static DbModelSelector from(Class<?> entityType) { return new DbModelSelector(entityType); }

    /** Column names to read; none means all columns. */
    public DbModelSelector select(String... columnNames) {
        columns = columnNames;
        return this;
    }

    public DbModelSelector where(String columnName, String op, Object value) {
        selector.where(columnName, op, value);
        return this;
    }

    public Selector getSelector() { return selector; }

    public String[] getColumns() { return columns; }
}
