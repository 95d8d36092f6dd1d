// Stand-in for xUtils 2's DbUtils: model objects stored in Android SQLite, fields mapped to columns by reflection.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table name: the model's full class name with '.' replaced by '_'. Columns: every non-static, non-transient
 * field of a simple type (primitives and boxes, String, Date, byte[]). Id: the @Id field, else a field named
 * "id" or "_id"; an int/long id is AUTOINCREMENT and is written back after an insert.
 */
public class DbUtils {
    /**
     * DaoConfig here has no upgrade listener, so a version change always drops every table,
     * whereas xUtils 2 lets a configured DbUpgradeListener handle the upgrade instead.
     */
    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) { this.context = context; }

        public void setDbName(String dbName) { if (dbName != null && dbName.length() > 0) this.dbName = dbName; }

        public void setDbVersion(int dbVersion) { this.dbVersion = dbVersion; }
    }

    private interface Op { void run(Object entity) throws Exception; }

    private static final class Table {
        final Class<?> type;
        final String name;
        final Field id;
        final boolean autoId;
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();

        Table(Class<?> type) {
            this.type = type;
            // The table name ignores any @Table annotation and also turns '$' into '_', whereas
            // xUtils 2 uses the @Table name when one is given and otherwise only replaces '.'.
            this.name = type.getName().replace('.', '_').replace('$', '_');
            Field idField = null, named = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !simple(f.getType())
                            || columns.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    // Each column is named after its field, and any @Column annotation's name is
                    // not read, unlike xUtils 2, which takes the column name from @Column.
                    columns.put(f.getName(), f);
                    if (idField == null && f.isAnnotationPresent(Id.class)) idField = f;
                    if (named == null && (f.getName().equals("id") || f.getName().equals("_id"))) named = f;
                }
            }
            id = idField != null ? idField : named;
            Class<?> t = id == null ? null : id.getType();
            autoId = t == int.class || t == Integer.class || t == long.class || t == Long.class;
        }
    }

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

    private final SQLiteDatabase db;
    private final Set<String> checkedTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(SQLiteDatabase db) { this.db = db; }

    /** One instance per database file; a database whose version changed is emptied (all tables dropped). */
    public static synchronized DbUtils create(DaoConfig config) {
        Context ctx = config.context.getApplicationContext() != null ? config.context.getApplicationContext() : config.context;
        String key = ctx.getDatabasePath(config.dbName).getPath();
        DbUtils u = INSTANCES.get(key);
        if (u == null || !u.db.isOpen()) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(ctx, config.dbName, null, config.dbVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {}

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { dropAllTables(db); }

                @Override
                public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { dropAllTables(db); }
            };
            u = new DbUtils(helper.getWritableDatabase());
            INSTANCES.put(key, u);
        }
        return u;
    }

    // ---- schema ----

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        try {
            ensureTable(table(entityType));
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        Table t = table(entityType);
        try {
            db.execSQL("DROP TABLE IF EXISTS " + q(t.name));
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            checkedTables.remove(t.name);
        }
    }

    // ---- save / update ----

    public void save(Object entity) throws DbException {
        saveAll(Collections.singletonList(entity));
    }

    public void saveAll(List<?> entities) throws DbException {
        inTx(entities, new Op() {
            public void run(Object e) throws Exception { insert(e, false); }
        });
    }

    /** Inserts, or replaces the row with the same id. */
    public void saveOrUpdate(Object entity) throws DbException {
        saveOrUpdateAll(Collections.singletonList(entity));
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        inTx(entities, new Op() {
            public void run(Object e) throws Exception { insert(e, true); }
        });
    }

    /** Updates the row with the entity's id; only the named columns, or all of them when none are named. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        try {
            Table t = table(entity.getClass());
            requireId(t);
            if (tableExists(t)) doUpdate(t, entity, q(t.id.getName()) + " = ?", Collections.singletonList(t.id.get(entity)), updateColumnNames);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Writes the entity's values into every row matching whereBuilder (all rows when null). */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        try {
            Table t = table(entity.getClass());
            if (tableExists(t)) doUpdate(t, entity, whereBuilder == null ? null : whereBuilder.getSql(),
                    whereBuilder == null ? Collections.emptyList() : whereBuilder.getArgs(), updateColumnNames);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void updateAll(List<?> entities, final WhereBuilder whereBuilder, final String... updateColumnNames) throws DbException {
        inTx(entities, new Op() {
            public void run(Object e) throws Exception { update(e, whereBuilder, updateColumnNames); }
        });
    }

    // ---- delete ----

    public void delete(Object entity) throws DbException {
        Table t = table(entity.getClass());
        requireId(t);
        try {
            deleteById(entity.getClass(), t.id.get(entity));
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        Table t = table(entityType);
        requireId(t);
        exec(t, "DELETE FROM " + q(t.name) + " WHERE " + q(t.id.getName()) + " = ?", Collections.singletonList(idValue));
    }

    public void deleteAll(List<?> entities) throws DbException {
        inTx(entities, new Op() {
            public void run(Object e) throws Exception { delete(e); }
        });
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        Table t = table(entityType);
        String where = whereBuilder == null || whereBuilder.getSql().length() == 0 ? "" : " WHERE " + whereBuilder.getSql();
        exec(t, "DELETE FROM " + q(t.name) + where, whereBuilder == null ? Collections.emptyList() : whereBuilder.getArgs());
    }

    // ---- find ----

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        Table t = table(entityType);
        requireId(t);
        return findFirst(Selector.from(entityType).where(t.id.getName(), "=", idValue));
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /** Matching rows as model objects; an empty list when the table does not exist yet. */
    public <T> List<T> findAll(Selector selector) throws DbException {
        // A missing table gives an empty list in this stub, while xUtils 2's findAll returns null
        // in that case.
        return query(selector, "");
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        List<DbModel> result = new ArrayList<DbModel>();
        Table t = table(selector.getSelector().getEntityType());
        String[] cols = selector.getColumns();
        StringBuilder select = new StringBuilder();
        if (cols == null || cols.length == 0) select.append('*');
        else for (String c : cols) select.append(select.length() == 0 ? "" : ",").append(q(c));
        Cursor c = null;
        try {
            // A missing table gives an empty list here, while xUtils 2's findDbModelAll returns
            // null.
            if (!tableExists(t)) return result;
            WhereBuilder w = selector.getSelector().getWhereBuilder();
            c = db.rawQuery("SELECT " + select + " FROM " + q(t.name) + where(w), strArgs(w));
            while (c.moveToNext()) {
                DbModel m = new DbModel();
                for (int i = 0; i < c.getColumnCount(); i++)
                    m.getDataMap().put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : c.getString(i));
                result.add(m);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (c != null) c.close();
        }
    }

    // ---- internals ----

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String suffix) throws DbException {
        Table t = table(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        Cursor c = null;
        try {
            if (!tableExists(t)) return result;
            WhereBuilder w = selector.getWhereBuilder();
            c = db.rawQuery("SELECT * FROM " + q(t.name) + where(w) + suffix, strArgs(w));
            Constructor<?> ctor = t.type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                Object o = ctor.newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Field f = t.columns.get(c.getColumnName(i));
                    Object v = f == null ? null : read(c, i, f.getType());
                    if (v != null) f.set(o, v);
                }
                result.add((T) o);
            }
            return result;
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            if (c != null) c.close();
        }
    }

    private void insert(Object entity, boolean replace) throws Exception {
        Table t = table(entity.getClass());
        ensureTable(t);
        Object idValue = t.id == null ? null : t.id.get(entity);
        boolean newAutoId = t.autoId && (idValue == null || ((Number) idValue).longValue() == 0);
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Field f : t.columns.values()) {
            if (newAutoId && f == t.id) continue;
            cols.append(cols.length() == 0 ? "" : ",").append(q(f.getName()));
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(f.get(entity));
        }
        String sql = (replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + q(t.name)
                + (args.isEmpty() ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")");
        SQLiteStatement st = db.compileStatement(sql);
        try {
            bind(st, args);
            long rowId = st.executeInsert();
            if (rowId == -1) throw new DbException("insert failed: " + t.name);
            // The generated id is written back on every save in this stub; in xUtils 2 only
            // saveBindingId sets it, and plain save leaves the field as it was.
            if (newAutoId) {
                Class<?> it = t.id.getType();
                t.id.set(entity, it == int.class || it == Integer.class ? (Object) (int) rowId : (Object) rowId);
            }
        } finally {
            st.close();
        }
    }

    private void doUpdate(Table t, Object entity, String where, List<Object> whereArgs, String[] names) throws Exception {
        List<Field> fields = new ArrayList<Field>();
        if (names == null || names.length == 0) {
            for (Field f : t.columns.values()) if (f != t.id) fields.add(f);
        } else {
            for (String n : names) {
                Field f = t.columns.get(n == null ? null : n.trim());
                if (f == null) throw new DbException("no column " + n + " in " + t.name);
                fields.add(f);
            }
        }
        if (fields.isEmpty()) return;
        StringBuilder sql = new StringBuilder("UPDATE ").append(q(t.name)).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (Field f : fields) {
            sql.append(args.isEmpty() ? "" : ",").append(q(f.getName())).append(" = ?");
            args.add(f.get(entity));
        }
        if (where != null && where.length() > 0) sql.append(" WHERE ").append(where);
        args.addAll(whereArgs);
        exec(t, sql.toString(), args);
    }

    /** Runs a non-query statement with typed bind args; a missing table means nothing to change. */
    private void exec(Table t, String sql, List<Object> args) throws DbException {
        try {
            if (!tableExists(t)) return;
            SQLiteStatement st = db.compileStatement(sql);
            try {
                bind(st, args);
                st.executeUpdateDelete();
            } finally {
                st.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void inTx(List<?> entities, Op op) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        try {
            db.beginTransaction();
            try {
                for (Object e : entities) op.run(e);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Adding the model's new fields as columns to an existing table goes beyond xUtils 2, whose
     * createTableIfNotExist leaves an existing table unchanged.
     */
    private void ensureTable(Table t) {
        if (checkedTables.contains(t.name)) return;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(t.name)).append(" (");
        boolean first = true;
        for (Field f : t.columns.values()) {
            sql.append(first ? "" : ", ").append(q(f.getName())).append(' ').append(sqlType(f.getType()));
            if (f == t.id) sql.append(t.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            first = false;
        }
        if (first) throw new IllegalArgumentException("no storable fields in " + t.type.getName());
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + q(t.name) + ")", null);
        try {
            while (c.moveToNext()) existing.add(c.getString(c.getColumnIndex("name")));
        } finally {
            c.close();
        }
        for (Field f : t.columns.values()) // columns added to the model after the table was created
            if (!existing.contains(f.getName()) && f != t.id)
                db.execSQL("ALTER TABLE " + q(t.name) + " ADD COLUMN " + q(f.getName()) + " " + sqlType(f.getType()));
        checkedTables.add(t.name);
    }

    private boolean tableExists(Table t) {
        if (checkedTables.contains(t.name)) return true;
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{t.name});
        try {
            if (!c.moveToFirst() || c.getInt(0) == 0) return false;
        } finally {
            c.close();
        }
        ensureTable(t); // brings an older table's columns up to date
        return true;
    }

    private static void dropAllTables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            c.close();
        }
        for (String n : names) db.execSQL("DROP TABLE IF EXISTS " + q(n));
    }

    private static Table table(Class<?> type) {
        synchronized (TABLES) {
            Table t = TABLES.get(type);
            if (t == null) TABLES.put(type, t = new Table(type));
            return t;
        }
    }

    private static void requireId(Table t) throws DbException {
        if (t.id == null) throw new DbException("no id field (@Id, id or _id) in " + t.type.getName());
    }

    private static DbException wrap(Exception e) {
        return e instanceof DbException ? (DbException) e : new DbException(e);
    }

    private static String q(String identifier) {
        if (identifier == null || identifier.indexOf('"') >= 0) throw new IllegalArgumentException("bad name: " + identifier);
        return '"' + identifier + '"';
    }

    private static String where(WhereBuilder w) {
        return w == null || w.getSql().length() == 0 ? "" : " WHERE " + w.getSql();
    }

    private static final List<Class<?>> SIMPLE = Arrays.<Class<?>>asList(String.class, Integer.class, Long.class, Short.class,
            Byte.class, Float.class, Double.class, Boolean.class, Character.class, byte[].class);

    private static boolean simple(Class<?> c) {
        return c.isPrimitive() || SIMPLE.contains(c) || Date.class.isAssignableFrom(c);
    }

    private static String sqlType(Class<?> c) {
        if (c == float.class || c == Float.class || c == double.class || c == Double.class) return "REAL";
        if (c == byte[].class) return "BLOB";
        if (c == String.class || c == char.class || c == Character.class) return "TEXT";
        return "INTEGER";
    }

    /** Java value -> SQLite value: booleans as 1/0, dates as epoch millis, chars as text. */
    private static Object dbValue(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Character) return v.toString();
        return v;
    }

    private static String[] strArgs(WhereBuilder w) {
        if (w == null) return null;
        List<Object> args = w.getArgs();
        String[] s = new String[args.size()];
        for (int i = 0; i < s.length; i++) s[i] = String.valueOf(dbValue(args.get(i)));
        return s;
    }

    private static void bind(SQLiteStatement st, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object v = dbValue(args.get(i));
            if (v == null) st.bindNull(i + 1);
            else if (v instanceof byte[]) st.bindBlob(i + 1, (byte[]) v);
            else if (v instanceof Float || v instanceof Double) st.bindDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Number) st.bindLong(i + 1, ((Number) v).longValue());
            else st.bindString(i + 1, v.toString());
        }
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) return null;
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (t == byte[].class) return c.getBlob(i);
        if (t == java.sql.Date.class) return new java.sql.Date(c.getLong(i));
        if (t == java.sql.Timestamp.class) return new java.sql.Timestamp(c.getLong(i));
        if (Date.class.isAssignableFrom(t)) return new Date(c.getLong(i));
        return null;
    }
}
