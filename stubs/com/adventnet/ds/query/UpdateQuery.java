package com.adventnet.ds.query;

/**
 * Stand-in for the host framework's update query (not the real framework): one column set on every
 * row that matches the criterion.
 */
public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String column, Object value);

    String getTableName();

    Criteria getCriteria();

    String getUpdateColumn();

    Object getUpdateValue();
}
