package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's table row (not the real framework): column name (upper case,
 * as H2 folds unquoted names) to value. A JSONObject or other value set on a row is stored as its text.
 */
public class Row {

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        boolean plain = value == null || value instanceof Number || value instanceof java.util.Date;
        values.put(column.toUpperCase(), plain ? value : value.toString());
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public int getInt(String column) {
        return ((Number) get(column)).intValue();
    }
}
