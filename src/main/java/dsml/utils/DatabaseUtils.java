/*
 * Runs single insert, select, update and delete queries on tables of the "dsml" data space. Each
 * call looks up the PurePersistenceLite bean afresh and passes it one query. Exceptions raised
 * inside each try block are rethrown as a ServiceException with INTERNAL_SERVER_ERROR and
 * DATABASE_ERROR, keeping the cause.
 */
package dsml.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

public class DatabaseUtils {

    /**
     * Also used as the data space name in the persistence bean lookup.
     */
    public static final String DATASPACE = "dsml";

    public static void addRow(String tableName, Row row) throws MetaDataException, DataAccessException, ServiceException {

        try {
            Persistence pers = purePersistenceLite();
            InsertQueryImpl insertQuery = new InsertQueryImpl(tableName, 1);
            insertQuery.addRow(row);
            pers.add(insertQuery);
        } catch (Exception exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR,
                    ErrorType.DATABASE_ERROR,
                    "Error while inserting data into database !",
                    exception);
        }
    }

    public static DataObject getRow(String tableName, Criteria criterion, String[] selectColumnNames) throws ServiceException {

        Table table = new Table(tableName);
        SelectQuery selectQuery = new SelectQueryImpl(table);

        // With no column names, one "*" column selects every column and the loop below adds
        // nothing; the array must not be null, since reading its length would throw.
        if (selectColumnNames.length == 0) {
            selectQuery.addSelectColumn(new Column(tableName, "*"));
        }

        for (String selectColumnName : selectColumnNames) {
            selectQuery.addSelectColumn(new Column(tableName, selectColumnName));
        }

        selectQuery.setCriteria(criterion);

        // Only running the query is inside the try, so errors while building the select query
        // reach the caller unwrapped.
        try {
            // Returns the DataObject holding the rows that match the criteria.
            return purePersistenceLite().get(selectQuery);
        } catch (Exception exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR,
                    ErrorType.DATABASE_ERROR,
                    "Can't access data from database!",
                    exception);
        }
    }

    public static void updateRow(String tableName, Criteria criterion,
                                 String updateColumn, Object updateValue) throws ServiceException {

        try {
            Persistence pers = purePersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(criterion);
            // Sets the one given column to the value on every row the criteria match.
            updateQuery.setUpdateColumn(updateColumn, updateValue);
            pers.update(updateQuery);
        } catch (Exception exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR,
                    "Error while updating data in database !", exception);
        }
    }

    public static void deleteRow(String tableName, Criteria criterion) throws ServiceException {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            // Deletes every row the criteria match.
            deleteQuery.setCriteria(criterion);
            Persistence pers = purePersistenceLite();
            pers.delete(deleteQuery);
        } catch (Exception exception) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR,
                    "Error while deleting data in database !", exception);
        }
    }

    /**
     * Looked up on every call, with no cached instance.
     */
    private static Persistence purePersistenceLite() throws Exception {
        return (Persistence) BeanUtil.lookup("PurePersistenceLite", DatabaseUtils.DATASPACE);
    }
}
