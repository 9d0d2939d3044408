/*
 * Builds Snowflake SQL text from database, schema and table names plus column maps, and runs it
 * either through Spark's Snowflake data source (to read a table's schema) or over plain JDBC
 * connections opened per statement. Column maps are ordered name-to-type pairs, as getSchema
 * produces them from a Spark dataset, and they feed the create, merge and compatibility checks. A
 * merge folds the staging table into the target by natural keys, logs the counts and then drops
 * the staging table. Each JDBC helper returns a wrapper holding the open connection and result
 * set, which the caller must close; failures are rethrown unchecked.
 */
package net.evrerel.infoworks.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.evrerel.infoworks.SnowflakeContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snowflake util class supports the following functions:
 *    1. Connect to Snowflake and perform operations
 *    2. Create target and temporary tables
 *    3. Merge tables
 *    4. Compare a local table schema against a remote table.
 *    5. Get a remote table row count.
 */
public class SnowflakeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowflakeUtil.class);
    /**
     * Keys are lowercase Spark type names; getSfCompatibleDataType trims and lowercases its input
     * before looking it up here.
     */
    private static final Map<String, String> sfCompatibleTypesMap = new HashMap<>();
    static {
        // Integer types are compared as Snowflake decimal(38,0)
        sfCompatibleTypesMap.put("int", "decimal(38,0)");
        sfCompatibleTypesMap.put("integer", "decimal(38,0)");
        sfCompatibleTypesMap.put("bigint", "decimal(38,0)");
        sfCompatibleTypesMap.put("smallint", "decimal(38,0)");
        sfCompatibleTypesMap.put("tinyint", "decimal(38,0)");
    }

    /**
     * A LinkedHashMap keeps the dataset's column order, so the create and merge statements list
     * columns in schema order. Names and Spark simple type strings are lowercased, so an
     * IntegerType column "ID" becomes id -> int.
     */
    public static Map<String,String> getSchema(Dataset<Row> dataset) {
        Map<String,String> columnMap = Maps.newLinkedHashMap();

        StructType datasetSchema = dataset.schema();

        StructField[] fields = datasetSchema.fields();

        for (StructField col : fields) {
            columnMap.put(col.name().toLowerCase(), col.dataType().simpleString().toLowerCase());
        }
        return columnMap;
    }

    /**
     * Database and schema are double-quoted but the table name is not. When not temporary, the
     * empty modifier leaves a double space after REPLACE, which SQL ignores. The key columns
     * become the CLUSTER BY list.
     */
    public static String getCreateTableStmt(String databaseName, String schemaName, String tableName,
                                            Map<String,String> columnMap, List<String> naturalKeyColumns,
                                            boolean isTemporary){
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("CREATE OR REPLACE %s TABLE \"%s\".\"%s\".%s (",
                isTemporary ? "TEMPORARY" : "",
                databaseName, schemaName, tableName));
        builder.append(String.format(getColumnsString(columnMap)));
        builder.append(String.format(") CLUSTER BY (%s)", String.join(",", naturalKeyColumns)));

        return builder.toString();
    }

    public static String getMergeTableStmt(String databaseName, String schemaName, String tableName,
                                           String stagingDatabaseName, String stagingSchemaName, String stagingTableName,
                                           Map<String, String> columnMap, List<String> naturalKeyColumns) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("MERGE INTO \"%s\".\"%s\".%s t1 ",
                databaseName, schemaName, tableName)).append(
                String.format(" USING \"%s\".\"%s\".%s t2 ON ",
                        stagingDatabaseName, stagingSchemaName, stagingTableName));
        // Each key appends "t1.k = t2.k AND "; the next line cuts the last four characters ("AND
        // "), which assumes at least one key was appended.
        naturalKeyColumns.forEach(k -> builder.append(String.format("t1.%s = t2.%s AND ", k, k)));
        builder.setLength(builder.length()- 4);

        builder.append("WHEN MATCHED THEN UPDATE SET ");
        // Every column, keys included, is set from t2, and the trailing ", " is removed next. For
        // keys [id] and columns {id, name} the whole statement ends "ON t1.id = t2.id WHEN MATCHED
        // THEN UPDATE SET id = t2.id, name = t2.name WHEN NOT MATCHED THEN INSERT (id,name) values
        // (t2.id, t2.name)".
        columnMap.keySet().forEach(k -> builder.append(String.format("%s = t2.%s, ", k, k)));
        builder.setLength(builder.length()- 2);

        builder.append(" WHEN NOT MATCHED THEN INSERT (");
        builder.append(String.format("%s) ", String.join(",", columnMap.keySet())));
        // Joining with ", t2." and prefixing "t2." gives each column its alias, because the first
        // column gets no separator.
        builder.append(String.format("values (t2.%s)", String.join(", t2.", columnMap.keySet())));

        return builder.toString();
    }

    private static String getColumnsString(Map<String,String> columnMap) {
        List<String> columns = new LinkedList<>();
        // Produces "name type" pairs in map order, for example "id int,name string".
        columnMap.forEach((k,v) -> columns.add(k + " " + v));
        return String.join(",", columns);
    }

    public static String getCreateDatabaseStmt(String databaseName) {
        return String.format("CREATE DATABASE IF NOT EXISTS %s", databaseName);
    }

    public static String getCreateSchemaStmt(String databaseName, String schemaName) {
        return String.format("CREATE SCHEMA IF NOT EXISTS \"%s\".%s", databaseName, schemaName);
    }

    public static String getDropTableStmt(String databaseName, String schemaName, String tableName) {
        return String.format("DROP TABLE  \"%s\".\"%s\".%s", databaseName, schemaName, tableName);
    }

    /**
     * Unmapped types come back unchanged, original case and spacing included: " BIGINT " yields
     * decimal(38,0), while "string" stays "string".
     */
    public static String getSfCompatibleDataType(String dataType) {
        String newDataType = sfCompatibleTypesMap.get(dataType.trim().toLowerCase());
        return newDataType != null ? newDataType : dataType;
    }

    /**
     * Compatible only when both sides have the same column count and every target column, looked
     * up by its lowercased name, has a local type whose Snowflake form equals the target's Spark
     * type string. For example, a local int column matches a target column that reads as
     * decimal(38,0).
     */
    public static boolean isSnowflakeTargetCompatible(SparkSession session, SnowflakeContext sfContext) {
        Map<String, String> targetColumnMap = getSfTableSchema(session, sfContext);

        LOGGER.debug("Target table column list:");
        targetColumnMap.forEach((k,v) -> LOGGER.debug("  {}, {}",k, v ));

        LOGGER.debug("This table column list:");
        sfContext.getColumnMap().forEach((k,v) -> LOGGER.debug("  {}, {}",k, v ));

        if (targetColumnMap.size() != sfContext.getColumnMap().size()) {
            LOGGER.error("Target table {} and this table column {} count mismatch",
                    targetColumnMap.size(),
                    sfContext.getColumnMap().size());
            return false;
        }

        for (Map.Entry<String, String> entry : targetColumnMap.entrySet() ) {
            String targetCol = entry.getValue();
            String thisCol = sfContext.getColumnMap().get(entry.getKey());
            // A target column missing locally, or any type mismatch, fails at once; only the size
            // check logs an error.
            if (thisCol == null || !targetCol.equals(getSfCompatibleDataType(thisCol)))
                return false;
        }

        return true;
    }

    public static Map<String, String> getSfTableSchema(SparkSession sparkSession, SnowflakeContext sfContext) {

        // WHERE 1=0 returns no rows, yet Spark still resolves the column names and types, which
        // getSchema then lowercases.
        String schemaStmt = String.format("SELECT * FROM  \"%s\".\"%s\".%s WHERE 1=0",
                sfContext.getDatabaseName(),
                sfContext.getSchemaName(),
                sfContext.getTableName());

        Dataset<Row> schemaRdd = executeStmt(sparkSession, sfContext, schemaStmt);

        return getSchema(schemaRdd);
    }

    /**
     * Opens one JDBC connection for the MERGE and a separate one for the DROP. The staging table
     * is dropped only after the merge result has been read, so a failed merge leaves the staging
     * data in place.
     */
    public static void performTableMerge(SnowflakeContext sfContext) {

        String mergeTablesStmt = getMergeTableStmt(sfContext.getDatabaseName(), sfContext.getSchemaName(), sfContext.getTableName(),
                sfContext.getStagingDatabaseName(), sfContext.getStagingSchemaName(), sfContext.getStagingTableName(),
                sfContext.getColumnMap(), sfContext.getNaturalKeyColumns());
        LOGGER.info("Merge table sql: " + mergeTablesStmt);

        SnowflakeConnectionWrapper sfConnection =  executeStmt(sfContext, mergeTablesStmt);
        ResultSet rs = sfConnection.getResultSet();
        try{
            // The MERGE result is a single row whose first two columns are the inserted and
            // updated counts.
            rs.next();
            LOGGER.info("Records inserted: {}, Records updated: {}", rs.getLong(1), rs.getLong(2));

            List<String> postActions = new LinkedList<>();
            postActions.add(getDropTableStmt(sfContext.getStagingDatabaseName(), sfContext.getStagingSchemaName(), sfContext.getStagingTableName()));
            executeStmts(sfContext, postActions);
        } catch (Exception e){
            LOGGER.error("Failed to perform merge operation on table {}.",
                    sfContext.getTableName());
            // Throwables.propagate always throws, rethrowing runtime exceptions as they are and
            // wrapping checked ones in RuntimeException; the finally block still closes the merge
            // connection.
            Throwables.propagate(e);
        } finally {
            try {
                sfConnection.closeResultSet();
                sfConnection.closeConnection();
            } catch (Exception e) {
                LOGGER.debug("Failed to close snowflake connection.");
            }
        }
    }

    public static Long getSfTableRowCount(SnowflakeContext sfContext) {
        String sql = String.format("SELECT COUNT(*) FROM \"%s\".\"%s\".%s",
                sfContext.getDatabaseName(),
                sfContext.getSchemaName(),
                sfContext.getTableName());

        SnowflakeConnectionWrapper sfConnection =  executeStmt(sfContext, sql);
        ResultSet rs = sfConnection.getResultSet();
        try{
            rs.next();
            // The value is returned before finally runs, so the connection is closed either way.
            return rs.getLong(1);
        } catch (Exception e){
            LOGGER.error("Failed executing snowflake table row count sql");
            Throwables.propagate(e);
        } finally {
            try {
                sfConnection.closeResultSet();
                sfConnection.closeConnection();
            } catch (Exception e) {
                LOGGER.debug("Failed to close snowflake connection.");
            }
        }
        // Reached only to satisfy the compiler, because propagate above always throws.
        return null;
    }

    public static boolean isSfTableExists(SnowflakeContext sfContext) {
        // Only the database name is put into the SQL, with embedded double quotes doubled so it
        // stays one quoted identifier. Schema and table are bound as parameters and must match
        // INFORMATION_SCHEMA's stored names exactly.
        String sql = String.format("SELECT count(TABLE_NAME) FROM \"%s\".INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                sfContext.getDatabaseName().replace("\"", "\"\""));

        SnowflakeConnectionWrapper sfConnection = executePreparedStmt(sfContext, sql,
                sfContext.getSchemaName(),
                sfContext.getTableName());
        ResultSet rs = sfConnection.getResultSet();
        try{
            rs.next();
            // True only for exactly one match; a count of zero means the table is absent.
            return rs.getLong(1) == 1;
        } catch (Exception e){
            LOGGER.error("Failed executing snowflake table row count sql");
            Throwables.propagate(e);
        } finally {
            try {
                sfConnection.closeResultSet();
                sfConnection.closeConnection();
            } catch (Exception e) {
                LOGGER.debug("Failed to close snowflake connection.");
            }
        }
        return false;
    }

    /**
     * Runs the query lazily through the Spark connector, using the context's options plus the
     * query option, so only the schema is resolved until an action is run.
     */
    private static Dataset executeStmt(SparkSession sparkSession, SnowflakeContext sfContext, String sql) {

        return sparkSession.read()
                .format(sfContext.STORAGE_FORMAT)
                .options(Maps.fromProperties(sfContext.getSfOptions()))
                .option("query",  sql).load();
    }

    /**
     * Each statement gets its own connection, closed right after it runs. The first failure stops
     * the loop and rethrows, so later statements are skipped.
     */
    public static void executeStmts(SnowflakeContext sfContext, List<String> stmts) {

        try {
            for (String stmt : stmts) {
                SnowflakeConnectionWrapper sfConnection = executeStmt(sfContext, stmt);
                sfConnection.closeResultSet();
                sfConnection.closeConnection();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute snowflake statements.");
            Throwables.propagate(e);
        }
    }

    /**
     * On success the returned wrapper owns the open connection and result set, and the caller must
     * close both. On failure the connection is closed here before rethrowing.
     */
    public static SnowflakeConnectionWrapper executeStmt(SnowflakeContext sfContext, String sql){
        LOGGER.info("Executing: " + sql);

        Connection conn = null;
        try {
            // Loads the JDBC driver class so DriverManager can find it for the jdbc:snowflake URL.
            Class.forName(sfContext.JDBC_DRIVER_CLASS);

            String url = String.format("jdbc:snowflake://%s", sfContext.getSfUrl());
            conn = DriverManager.getConnection(url, getSfJdbcProperties(sfContext));
            Statement stat = conn.createStatement();
            ResultSet res = stat.executeQuery(sql);

            return new SnowflakeConnectionWrapper(conn, res);

        } catch (Exception e) {
            LOGGER.error("Failed to execute snowflake statement.");
            closeQuietly(conn);
            Throwables.propagate(e);
        }

        return null;
    }

    private static SnowflakeConnectionWrapper executePreparedStmt(SnowflakeContext sfContext, String sql, String... params) {
        LOGGER.info("Executing: " + sql);

        Connection conn = null;
        try {
            Class.forName(sfContext.JDBC_DRIVER_CLASS);

            String url = String.format("jdbc:snowflake://%s", sfContext.getSfUrl());
            conn = DriverManager.getConnection(url, getSfJdbcProperties(sfContext));
            PreparedStatement stat = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first question mark.
                stat.setString(i + 1, params[i]);
            }
            ResultSet res = stat.executeQuery();

            return new SnowflakeConnectionWrapper(conn, res);

        } catch (Exception e) {
            LOGGER.error("Failed to execute snowflake statement.");
            closeQuietly(conn);
            Throwables.propagate(e);
        }

        return null;
    }

    private static void closeQuietly(Connection conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            LOGGER.debug("Failed to close snowflake connection.");
        }
    }

    /**
     * Properties extends Hashtable, so a null user, account, password or warehouse makes put throw
     * NullPointerException.
     */
    private static Properties getSfJdbcProperties(SnowflakeContext sfContext) {
        Properties jdbcProperties = new Properties();
        jdbcProperties.put("user", sfContext.getSfUser());
        jdbcProperties.put("account", sfContext.getSfAccount());
        jdbcProperties.put("password", sfContext.getSfPassword());
        jdbcProperties.put("warehouse", sfContext.getSfWarehouse());

        return jdbcProperties;
    }
}
