// Stand-in for xUtils 2's Selector: which model class to query and the WHERE clause, run by DbUtils.findAll/findFirst.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;

    private Selector(Class<?> entityType) { this.entityType = entityType; }

    public static Selector from(Class<?> entityType) { return new Selector(entityType); }

    public Selector where(String columnName, String op, Object value) {
        where = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(WhereBuilder wb) {
        where = where == null ? wb : where.and(wb);
        return this;
    }

    public Class<?> getEntityType() { return entityType; }

    /** May be null (no condition). */
    public WhereBuilder getWhereBuilder() { return where; }
}
