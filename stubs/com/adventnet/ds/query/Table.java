package com.adventnet.ds.query;

/**
 * Stand-in for the host framework's query table (not the real framework).
 */
public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
