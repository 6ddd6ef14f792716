package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's insert query (not the real framework): the rows to insert.
 */
public class InsertQueryImpl {

    private final String tableName;
    private final List<Row> rows;

    public InsertQueryImpl(String tableName, int expectedRows) {
        this.tableName = tableName;
        this.rows = new ArrayList<>(expectedRows);
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public String getTableName() {
        return tableName;
    }

    public List<Row> getRows() {
        return rows;
    }
}
