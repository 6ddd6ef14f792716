package com.adventnet.ds.query;

/**
 * Stand-in for the host framework's delete query (not the real framework).
 */
public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    String getTableName();

    Criteria getCriteria();
}
