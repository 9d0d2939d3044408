package net.evrerel.infoworks.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps a Snowflake connection together with the result set of the statement run on it, so the
 * caller can read the result and then close both.
 */
public class SnowflakeConnectionWrapper {
    private final Connection connection;
    private final ResultSet resultSet;

    public SnowflakeConnectionWrapper(Connection connection, ResultSet resultSet) {
        this.connection = connection;
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void closeResultSet() throws SQLException {
        resultSet.close();
    }

    public void closeConnection() throws SQLException {
        connection.close();
    }
}
