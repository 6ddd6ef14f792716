/*
 * Keeps only column names and one criterion; a later setCriteria replaces the earlier one.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's select query (not the real framework).
 */
public class SelectQueryImpl implements SelectQuery {

    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.tableName = table.getTableName();
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column.getColumnName());
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<String> getSelectColumns() {
        return columns;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
