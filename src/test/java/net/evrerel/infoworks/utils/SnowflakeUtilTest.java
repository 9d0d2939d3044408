/*
 * Checks the exact SQL text SnowflakeUtil builds and how it maps Spark type names to the ones
 * compared against Snowflake.
 */
package net.evrerel.infoworks.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SnowflakeUtilTest {
    @Test
    void statementsNameTheirTables() {
        // Insertion order is kept, so columns appear as id, region, amount in every expected
        // statement.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "decimal(38,0)");
        columns.put("region", "string");
        columns.put("amount", "double");
        // Database and schema are quoted and table names are not. The match is exact, including
        // the double space before USING.
        assertEquals("MERGE INTO \"D\".\"S\".T t1  USING \"SD\".\"SS\".ST t2 ON t1.id = t2.id AND t1.region = t2.region "
                        + "WHEN MATCHED THEN UPDATE SET id = t2.id, region = t2.region, amount = t2.amount "
                        + "WHEN NOT MATCHED THEN INSERT (id,region,amount) values (t2.id, t2.region, t2.amount)",
                SnowflakeUtil.getMergeTableStmt("D", "S", "T", "SD", "SS", "ST", columns, List.of("id", "region")));
        // The flag true makes the table TEMPORARY, and the natural keys become the CLUSTER BY
        // list.
        assertEquals("CREATE OR REPLACE TEMPORARY TABLE \"D\".\"S\".T (id decimal(38,0),region string,amount double) CLUSTER BY (id,region)",
                SnowflakeUtil.getCreateTableStmt("D", "S", "T", columns, List.of("id", "region"), true));
        assertEquals("CREATE DATABASE IF NOT EXISTS D", SnowflakeUtil.getCreateDatabaseStmt("D"));
        assertEquals("CREATE SCHEMA IF NOT EXISTS \"D\".S", SnowflakeUtil.getCreateSchemaStmt("D", "S"));
        assertEquals("DROP TABLE  \"D\".\"S\".T", SnowflakeUtil.getDropTableStmt("D", "S", "T"));
    }

    @Test
    void integralTypesCompareAsDecimal() {
        // The padded upper-case " INT " still maps, so input is expected to be trimmed and
        // case-folded.
        for (String type : List.of("int", "integer", "bigint", "smallint", "tinyint", " INT ")) {
            assertEquals("decimal(38,0)", SnowflakeUtil.getSfCompatibleDataType(type));
        }
        assertEquals("double", SnowflakeUtil.getSfCompatibleDataType("double"));
    }
}
