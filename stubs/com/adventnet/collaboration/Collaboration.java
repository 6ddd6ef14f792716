package com.adventnet.collaboration;

import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host framework's dataspace bean "CollaborationBean" (not the real framework).
 * A dataspace is reserved by running its schema, the resource &lt;name in lower case&gt;-schema.sql of
 * the main code, on the H2 store; it exists once the store has tables. "dsml" and "DSML" are one store.
 */
public class Collaboration {

    public boolean dataSpaceExists(String dataspace) throws SQLException {
        try (Connection connection = Persistence.connect();
             ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            return tables.next();
        }
    }

    public void reserveDataSpace(String dataspace) throws SQLException, IOException {
        String schema;
        try (InputStream in = Collaboration.class.getResourceAsStream("/" + dataspace.toLowerCase() + "-schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = Persistence.connect(); Statement statement = connection.createStatement()) {
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
