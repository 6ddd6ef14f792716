package com.adventnet.persistence.internal;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host framework's sequence generators (not the real framework): the generator
 * "TABLE.COLUMN" is the SQL sequence TABLE_COLUMN of the schema.
 */
public class SequenceGeneratorRepository {

    /** Checks that the dataspace's store answers; the sequences themselves come with its schema. */
    public static void initGeneratorValues(String dataspace) throws PersistenceException {
        try (Connection connection = Persistence.connect()) {
            connection.isValid(5);
        } catch (SQLException e) {
            throw new PersistenceException("Dataspace " + dataspace + " is not reachable", e);
        }
    }

    public static SequenceGenerator get(String name) {
        return new SequenceGenerator(name.replace('.', '_'));
    }

    public static class SequenceGenerator {

        private final String sequence;

        SequenceGenerator(String sequence) {
            this.sequence = sequence;
        }

        public Object nextValue() {
            try (Connection connection = Persistence.connect(); Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
                resultSet.next();
                return resultSet.getLong(1);
            } catch (SQLException e) {
                throw new IllegalStateException("Sequence " + sequence + " failed", e);
            }
        }
    }
}
