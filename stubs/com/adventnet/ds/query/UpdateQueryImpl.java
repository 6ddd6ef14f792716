/*
 * Holds one column and value; each setUpdateColumn call replaces the previous pair.
 */
package com.adventnet.ds.query;

/**
 * Stand-in for the host framework's update query (not the real framework).
 */
public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private Criteria criteria;
    private String column;
    private Object value;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String getUpdateColumn() {
        return column;
    }

    @Override
    public Object getUpdateValue() {
        return value;
    }
}
