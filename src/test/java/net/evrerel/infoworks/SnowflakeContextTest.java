/*
 * Checks how SnowflakeContext turns user properties and a Snowflake properties file into its
 * settings. Covered are the required keys, build mode parsing, upper-cased names, staging
 * defaults, sfOptions overrides, the row-count flag and natural key checks. Every test builds its
 * context through the context helper. The helper rewrites sf.properties in the JUnit temporary
 * folder and then lays the given key=value properties over a fixed base set.
 */
package net.evrerel.infoworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.infoworks.awb.extensions.api.spark.UserProperties;
import io.infoworks.awb.extensions.exceptions.ExtensionsProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evrerel.infoworks.utils.BuildMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowflakeContextTest {
    /**
     * The seven keys written to sf.properties. The helper values each by its own name lower-cased,
     * so sfDatabase holds sfdatabase, which the tests then expect back as SFDATABASE.
     */
    private static final List<String> FILE_KEYS = List.of("sfSchema", "sfDatabase", "sfAccount", "sfPassword", "sfURL", "sfUser", "sfWarehouse");

    @TempDir
    Path dir;

    /**
     * A context from the file's seven keys (each valued by its own name, less the one to leave
     * out) and the user properties given as key=value on top of the required ones.
     */
    private SnowflakeContext context(String fileKeyLeftOut, String... properties) throws IOException {
        StringBuilder file = new StringBuilder();
        // Passing null leaves no key out, since no key equals null.
        FILE_KEYS.stream().filter(k -> !k.equals(fileKeyLeftOut)).forEach(k -> file.append(k).append('=').append(k.toLowerCase()).append('\n'));
        Files.writeString(dir.resolve("sf.properties"), file);
        // The key list "ID , Region" has spaces and mixed case on purpose; the last test expects
        // it read as id and region.
        Map<String, String> values = new HashMap<>(Map.of("buildMode", "OVERWRITE", "tableName", "orders",
                "naturalKeyColumns", "ID , Region", "sfConfFile", dir.resolve("sf.properties").toString()));
        for (String property : properties) {
            // The limit of 2 keeps any further '=' inside the value.
            String[] keyValue = property.split("=", 2);
            // A bare key with no '=' removes that property, which is how a required one is
            // dropped.
            if (keyValue.length == 1) {
                values.remove(keyValue[0]);
            } else {
                values.put(keyValue[0], keyValue[1]);
            }
        }
        return new SnowflakeContext(new UserProperties(values));
    }

    @Test
    void eachRequiredKeyFailsWithItsOwnMessage() {
        for (String key : List.of("buildMode", "tableName", "naturalKeyColumns", "sfConfFile")) {
            // The key is passed without '=', so the property is removed. The expected message
            // names the key in braces.
            NullPointerException e = assertThrows(NullPointerException.class, () -> context(null, key));
            assertTrue(e.getMessage().contains("{" + key + "} "), e.getMessage());
        }
        for (String key : FILE_KEYS) {
            // Here the key is left out of the file instead, and the message wording differs.
            NullPointerException e = assertThrows(NullPointerException.class, () -> context(key));
            assertTrue(e.getMessage().contains("key {" + key + "} cannot be null"), e.getMessage());
        }
    }

    @Test
    void buildModeIsReadInAnyCaseAndAnUnknownOneFails() throws IOException {
        assertEquals(BuildMode.MERGE, context(null, "buildMode=merge").getBuildMode());
        // An unknown mode is expected to fail with a NullPointerException. Its message lists the
        // modes in the order OVERWRITE, MERGE, APPEND.
        NullPointerException e = assertThrows(NullPointerException.class, () -> context(null, "buildMode=upsert"));
        assertEquals("Invalid build mode. null. Available build options are [OVERWRITE, MERGE, APPEND]", e.getMessage());
    }

    @Test
    void namesAreUpperCasedAndStagingDefaultsToTheTarget() throws IOException {
        // Staging is asked for, but with no staging database or schema set, both default to the
        // target's. The staging table is ORDERS plus _STAGING_TEMP.
        SnowflakeContext context = context(null, "useStaging=true");
        assertEquals(List.of("SFDATABASE", "SFSCHEMA", "ORDERS"), List.of(context.getDatabaseName(), context.getSchemaName(), context.getTableName()));
        assertEquals(List.of("SFDATABASE", "SFSCHEMA", "ORDERS_STAGING_TEMP"),
                List.of(context.getStagingDatabaseName(), context.getStagingSchemaName(), context.getStagingTableName()));
        // Asking is not enough when staging would land on the target's own database and schema.
        assertFalse(context.useStaging());
    }

    @Test
    void sfOptionsOverrideTheFileKeyByKey() throws IOException {
        // Keys in sfOptions win over the file one by one; sfDatabase still comes from the file.
        SnowflakeContext context = context(null, "sfOptions={\"sfSchema\":\"raw\",\"sfStagingTable\":\"tmp\"}");
        assertEquals(List.of("SFDATABASE", "RAW", "TMP"), List.of(context.getDatabaseName(), context.getSchemaName(), context.getStagingTableName()));
        // Only names are upper-cased; the warehouse keeps the file's case.
        assertEquals("sfwarehouse", context.getSfWarehouse());
        // A different staging table alone does not turn staging on.
        assertFalse(context(null, "useStaging=true", "sfOptions={\"sfStagingTable\":\"tmp\"}").useStaging());
    }

    @Test
    void useStagingNeedsThePropertyAndAnotherDatabaseOrSchema() throws IOException {
        SnowflakeContext database = context(null, "useStaging=true", "sfOptions={\"sfStagingDatabase\":\"stage_db\"}");
        assertEquals(List.of("STAGE_DB", "SFSCHEMA"), List.of(database.getStagingDatabaseName(), database.getStagingSchemaName()));
        assertTrue(database.useStaging());
        SnowflakeContext schema = context(null, "useStaging=true", "sfOptions={\"sfStagingSchema\":\"stage\"}");
        assertEquals(List.of("SFDATABASE", "STAGE"), List.of(schema.getStagingDatabaseName(), schema.getStagingSchemaName()));
        assertTrue(schema.useStaging());
        // Only the exact lower-case "true" counts; "TRUE" leaves staging off.
        assertFalse(context(null, "useStaging=TRUE", "sfOptions={\"sfStagingSchema\":\"stage\"}").useStaging());
    }

    @Test
    void validateRowCountOnlyForTrue() throws IOException {
        assertTrue(context(null, "validateRowCount=true").validateRowCount());
        assertFalse(context(null, "validateRowCount=TRUE").validateRowCount());
        // An absent property counts as false.
        assertFalse(context(null).validateRowCount());
    }

    @Test
    void naturalKeysAreTrimmedLowerCasedAndEveryUnknownOneReported() throws Exception {
        SnowflakeContext context = context(null);
        // Column map keys are lower-case, so they match the trimmed, lower-cased natural keys id
        // and region.
        context.setColumnMap(new HashMap<>(Map.of("id", "int", "region", "string")));
        context.validateNaturalKeys();
        context.setColumnMap(new HashMap<>(Map.of("name", "string")));
        // With neither key in the map, the message is expected to list both, in the order given.
        ExtensionsProcessingException e = assertThrows(ExtensionsProcessingException.class, context::validateNaturalKeys);
        assertTrue(e.getMessage().startsWith("Natural key columns [id, region] not found"), e.getMessage());
    }
}
