// Stand-in for xUtils 2's WhereBuilder: a WHERE clause with values kept apart as bind arguments.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhereBuilder {
    private static final Set<String> OPS = new HashSet<String>(Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">=", "like", "not like", "in", "not in", "is", "is not"));

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {}

    /** columnName op value; op is one of = != <> < <= > >= like, not like, in, not in (in takes an array or Iterable). */
    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder w = new WhereBuilder();
        w.append(columnName, op, value);
        return w;
    }

    WhereBuilder and(WhereBuilder other) {
        if (other == null || other.sql.length() == 0) return this;
        sql.insert(0, '(').append(") AND (").append(other.sql).append(')');
        args.addAll(other.args);
        return this;
    }

    private void append(String column, String op, Object value) {
        if (column == null || column.indexOf('"') >= 0) throw new IllegalArgumentException("bad column: " + column);
        String o = op == null ? "" : op.trim().toLowerCase().replaceAll("\\s+", " ");
        // Unlike xUtils 2, which writes the operator into the clause as given, this stub throws on
        // any operator outside this set, so "between" is rejected here.
        if (!OPS.contains(o)) throw new IllegalArgumentException("unsupported operator: " + op);
        sql.append('"').append(column).append("\" ");
        if (o.endsWith("in")) {
            List<Object> vals = new ArrayList<Object>();
            if (value instanceof Iterable) for (Object v : (Iterable<?>) value) vals.add(v);
            else if (value != null && value.getClass().isArray())
                for (int i = 0; i < Array.getLength(value); i++) vals.add(Array.get(value, i));
            else if (value != null) vals.add(value);
            sql.append(o.toUpperCase()).append(" (").append(join(vals.size())).append(')');
            args.addAll(vals);
        } else if (value == null) {
            boolean not = o.equals("!=") || o.equals("<>") || o.equals("is not");
            sql.append(not ? "IS NOT NULL" : "IS NULL");
        } else {
            sql.append(o.toUpperCase()).append(" ?");
            args.add(value);
        }
    }

    private static String join(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /** The clause text (without the WHERE keyword), with ? placeholders. */
    public String getSql() { return sql.toString(); }

    /** The raw values bound to the placeholders, in order. */
    public List<Object> getArgs() { return Collections.unmodifiableList(args); }
}
