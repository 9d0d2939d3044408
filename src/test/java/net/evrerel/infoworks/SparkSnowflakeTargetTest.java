package net.evrerel.infoworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.infoworks.awb.extensions.api.spark.ProcessingContext;
import io.infoworks.awb.extensions.api.spark.UserProperties;
import io.infoworks.awb.extensions.exceptions.ExtensionsProcessingException;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job as the platform runs it: initialiseContext, then writeToTarget, against the warehouse
 * stand-in in a temporary folder.
 */
class SparkSnowflakeTargetTest {
    /**
     * ORDERS and CHANGES share id 2 with different amounts, so a MERGE of CHANGES after ORDERS
     * updates one row and inserts one (id 3).
     */
    private static final String ORDERS = "SELECT * FROM VALUES (1, 'apple', 1.5D), (2, 'pear', 2.25D) AS t(id, name, amount)";
    private static final String CHANGES = "SELECT * FROM VALUES (2, 'pear', 2.5D), (3, 'plum', 0.75D) AS t(id, name, amount)";

    @TempDir
    static Path dir;
    private static SparkSession spark;
    private static final StringWriter log = new StringWriter();

    @BeforeAll
    static void start() throws Exception {
        spark = SparkSession.builder().master("local[1]").getOrCreate();
        // Database sales and schema public end up stored upper-case, which is why rows reads
        // "SALES"."PUBLIC".
        Files.writeString(dir.resolve("sf.properties"), "sfURL=" + dir.resolve("wh")
                + "\nsfAccount=a\nsfUser=u\nsfPassword=p\nsfWarehouse=w\nsfDatabase=sales\nsfSchema=public\n");
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The appender copies every log event of the net.evrerel.infoworks loggers into log.
        // updateLoggers makes the added appender take effect.
        Appender appender = WriterAppender.createAppender(null, null, log, "test", false, true);
        appender.start();
        context.getConfiguration().getLoggerConfig("net.evrerel.infoworks").addAppender(appender, null, null);
        context.updateLoggers();
    }

    @AfterAll
    static void stop() {
        spark.stop();
    }

    private static void write(String table, String sql, String... properties) throws ExtensionsProcessingException {
        // Table name and the natural key id are fixed here; buildMode and any other setting come
        // from the properties. Each property must contain '=', or the index 1 lookup throws.
        Map<String, String> values = new HashMap<>(Map.of("tableName", table, "naturalKeyColumns", "id",
                "sfConfFile", dir.resolve("sf.properties").toString()));
        for (String property : properties) {
            values.put(property.split("=", 2)[0], property.split("=", 2)[1]);
        }
        SparkSnowflakeTarget target = new SparkSnowflakeTarget();
        target.initialiseContext(spark, new UserProperties(values), new ProcessingContext());
        Dataset<Row> dataset = spark.sql(sql);
        target.writeToTarget(dataset);
    }

    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // A separate connection, so results are read back from the stored table and not from
        // Spark.
        try (Connection connection = DriverManager.getConnection("jdbc:snowflake://" + dir.resolve("wh"));
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                // Each row becomes its column strings joined by commas, for example 1,apple,1.5.
                rows.add(String.join(",", row));
            }
        }
        return rows;
    }

    private static List<String> rows(String table) throws Exception {
        // Ordering by ID then NAME lets the expected lists be written in that order.
        return query("SELECT * FROM \"SALES\".\"PUBLIC\"." + table + " ORDER BY ID, NAME");
    }

    @Test
    void overwriteCreatesAndThenReplacesTheTable() throws Exception {
        // The mode is given lower-case here and upper-case on the next write; both are accepted.
        write("over", ORDERS, "buildMode=overwrite");
        assertEquals(List.of("1,apple,1.5", "2,pear,2.25"), rows("OVER"));
        write("over", CHANGES, "buildMode=OVERWRITE");
        assertEquals(List.of("2,pear,2.5", "3,plum,0.75"), rows("OVER"));
    }

    @Test
    void appendAddsRowsAndOverwritesAnAbsentTable() throws Exception {
        // The table does not exist yet, so the first APPEND has to create it.
        write("app", ORDERS, "buildMode=APPEND");
        assertEquals(List.of("1,apple,1.5", "2,pear,2.25"), rows("APP"));
        write("app", CHANGES, "buildMode=APPEND");
        // CHANGES is added as-is, so id 2 appears twice.
        assertEquals(List.of("1,apple,1.5", "2,pear,2.25", "2,pear,2.5", "3,plum,0.75"), rows("APP"));
    }

    @Test
    void mergeUpdatesAndInsertsOnTheNaturalKeysThenDropsTheStagingTable() throws Exception {
        write("mrg", ORDERS, "buildMode=MERGE");
        write("mrg", CHANGES, "buildMode=MERGE");
        assertEquals(List.of("1,apple,1.5", "2,pear,2.5", "3,plum,0.75"), rows("MRG"));
        // One insert (id 3) and one update (id 2), matching ORDERS then CHANGES.
        assertTrue(log.toString().contains("Records inserted: 1, Records updated: 1"));
        // staged in a schema of its own
        write("mrg", "SELECT * FROM VALUES (3, 'plum', 1D), (4, 'fig', 3D) AS t(id, name, amount)",
                "buildMode=MERGE", "useStaging=true", "sfOptions={\"sfStagingSchema\":\"stage\"}");
        // Here id 3 is updated to 1.0 and id 4 is inserted.
        assertEquals(List.of("1,apple,1.5", "2,pear,2.5", "3,plum,1.0", "4,fig,3.0"), rows("MRG"));
        // The MERGE statement in the log names the staging table in schema STAGE of SALES.
        assertTrue(log.toString().contains("USING \"SALES\".\"STAGE\".MRG_STAGING_TEMP"));
        // Zero matching tables in SALES means the staging table was dropped after the merge.
        assertEquals(List.of("0"), query("SELECT count(*) FROM \"SALES\".INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'MRG_STAGING_TEMP'"));
    }

    @Test
    void badWritesAreRefusedBeforeWriting() throws Exception {
        // This first write creates BAD with the ORDERS rows. The check at the end shows every
        // refused write left them as they were.
        write("bad", ORDERS, "buildMode=OVERWRITE");
        assertRefused("Natural key columns [nope] not found", ORDERS, "buildMode=OVERWRITE", "naturalKeyColumns=nope");
        for (String column : List.of("array(1)", "named_struct('a', 1)", "map('a', 1)")) {
            // An array, struct or map column is each refused, with one message naming all three
            // types.
            assertRefused("[array, struct, map] data types are not supported", "SELECT 3 AS id, " + column + " AS name, 1D AS amount", "buildMode=OVERWRITE");
        }
        // A column name the table does not have (title instead of name) breaks APPEND.
        assertRefused("Snowflake target table BAD is not compatible to perform APPEND", "SELECT 3 AS id, 'x' AS title, 1D AS amount", "buildMode=APPEND");
        // A missing amount column breaks MERGE.
        assertRefused("Snowflake target table BAD is not compatible to perform MERGE", "SELECT 3 AS id, 'x' AS name", "buildMode=MERGE");
        assertEquals(List.of("1,apple,1.5", "2,pear,2.25"), rows("BAD"));
    }

    private static void assertRefused(String message, String sql, String... properties) {
        // Every refused write goes to the same table, bad.
        ExtensionsProcessingException e = assertThrows(ExtensionsProcessingException.class, () -> write("bad", sql, properties));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void validateRowCountLogsTheTargetRowCount() throws Exception {
        write("cnt", ORDERS, "buildMode=OVERWRITE", "validateRowCount=true");
        // ORDERS has two rows.
        assertTrue(log.toString().contains("Target table row count: 2"));
    }
}
