package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host framework's result holder (not the real framework): the rows a query or a
 * task input returned, in their order.
 */
public class DataObject {

    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** First row of that table, or null when there is none. */
    public Row getRow(String tableName) throws DataAccessException {
        Iterator<Row> matching = getRows(tableName);
        return matching.hasNext() ? matching.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).iterator();
    }
}
