/*
 * Each call opens its own JDBC connection from conf/database_params.conf under server.home and
 * closes it afterwards, so calls share no transaction. Table and column names are written into the
 * SQL text and values are bound in order. add inserts row by row and sums the counts. get labels
 * each row with the query's table and selects every row when there is no criterion. update and
 * delete need a criterion.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Stand-in for the host framework's persistence bean "PurePersistenceLite" (not the real framework):
 * runs each query on the H2 database named by conf/database_params.conf (url, username, password)
 * through JDBC, values always as bound parameters. The dataspaces "dsml" and "DSML" are one store.
 */
public class Persistence {

    public static Connection connect() throws SQLException {
        Properties params = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("server.home") + "/conf/database_params.conf")) {
            params.load(in);
        } catch (IOException e) {
            throw new SQLException("Cannot read conf/database_params.conf", e);
        }
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password", ""));
    }

    public int add(InsertQueryImpl query) throws DataAccessException {
        int count = 0;
        for (Row row : query.getRows()) {
            StringJoiner names = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            row.values.keySet().forEach(name -> {
                names.add(name);
                marks.add("?");
            });
            count += execute("INSERT INTO " + query.getTableName() + " (" + names + ") VALUES (" + marks + ")",
                    new ArrayList<>(row.values.values()));
        }
        return count;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        Criteria criteria = query.getCriteria();
        String sql = "SELECT " + String.join(", ", query.getSelectColumns()) + " FROM " + query.getTableName() + where(criteria);
        DataObject result = new DataObject();
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, criteria == null ? List.of() : Collections.singletonList(criteria.getValue()));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Row row = new Row(query.getTableName());
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        row.values.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                    }
                    result.addRow(row);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return result;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        Row values = new Row(query.getTableName());
        values.set(query.getUpdateColumn(), query.getUpdateValue());
        List<Object> params = new ArrayList<>(values.values.values());
        params.add(query.getCriteria().getValue());
        return execute("UPDATE " + query.getTableName() + " SET " + query.getUpdateColumn() + " = ?" + where(query.getCriteria()), params);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return execute("DELETE FROM " + query.getTableName() + where(query.getCriteria()), Collections.singletonList(query.getCriteria().getValue()));
    }

    private static String where(Criteria criteria) {
        return criteria == null ? "" : " WHERE " + criteria.getColumn().getColumnName() + " = ?";
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }
}
