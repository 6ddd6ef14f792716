package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the host framework's select query (not the real framework).
 */
public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    String getTableName();

    List<String> getSelectColumns();

    Criteria getCriteria();
}
