/*
 * Collects and checks the settings for a Snowflake write. The constructor reads the required keys
 * from the user properties, loads connection options from a properties file with optional JSON
 * overrides, and derives upper-cased target and staging names. A caller must then pass the
 * dataset's columns through setColumnMap before calling updateColumnDataTypes or the validate
 * methods, which read columnMap and fail while it is null. Staging is used only when the user flag
 * is "true" and the staging database or schema differs from the target. The getters expose the
 * derived names and options to the writer.
 */
package net.evrerel.infoworks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.infoworks.awb.extensions.api.spark.UserProperties;
import io.infoworks.awb.extensions.exceptions.ExtensionsProcessingException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.evrerel.infoworks.utils.BuildMode;
import net.evrerel.infoworks.utils.SnowflakeUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowflakeContext {
    private final Logger LOGGER = LoggerFactory.getLogger(SnowflakeContext.class);

    /**
     * Spark data source name passed to the writer's format call, together with the options in
     * sfOptions.
     */
    public final String STORAGE_FORMAT = "net.snowflake.spark.snowflake";
    public final String JDBC_DRIVER_CLASS = "net.snowflake.client.jdbc.SnowflakeDriver";

    private UserProperties userProperties;
    private Properties sfOptions;
    private BuildMode buildMode;
    private String databaseName;
    private String schemaName;
    private String tableName;
    private String stagingDatabaseName;
    private String stagingSchemaName;
    private String stagingTableName;
    private List<String> naturalKeyColumns;
    private Map<String, String> columnMap;

    /**
     * Set by init when the staging location differs from the target. useStaging() also requires
     * the user flag, so this field alone never turns staging on.
     */
    private boolean useStaging = false;

    private final String buildModeKey = "buildMode";
    private final String tableNameKey = "tableName";
    private final String naturalKeyColumnsKey = "naturalKeyColumns";
    private final String sfConfFileKey = "sfConfFile";
    private final String sfOptionsKey = "sfOptions";
    private final String validateRowCountKey = "validateRowCount";
    private final String useStagingKey = "useStaging";

    private final String sfDatabaseKey = "sfDatabase";
    private final String sfSchemaKey = "sfSchema";
    private final String sfUrlKey = "sfURL";
    private final String sfAccountKey = "sfAccount";
    private final String sfUserKey = "sfUser";
    private final String sfPasswordKey = "sfPassword";
    private final String sfWarehouseKey = "sfWarehouse";
    private final String sfStagingDatabaseKey = "sfStagingDatabase";
    private final String sfStagingSchemaKey = "sfStagingSchema";
    private final String sfStagingTableKey = "sfStagingTable";

    public SnowflakeContext(UserProperties userProperties) {
        this.userProperties = userProperties;
        this.sfOptions = new Properties();
        // init runs inside the constructor, so a missing key or bad option makes object creation
        // fail and no half-built context is returned.
        this.init();
    }

    private void init() {
        Preconditions.checkNotNull(userProperties, " User properties object can not be null");
        Preconditions.checkNotNull(userProperties.getValue(buildModeKey), String.format("Build mode key {%s} not found in user properties", buildModeKey));
        Preconditions.checkNotNull(userProperties.getValue(tableNameKey), String.format("Table name key {%s} not found in user properties", tableNameKey));
        Preconditions.checkNotNull(userProperties.getValue(naturalKeyColumnsKey), String.format("Natural key {%s} columns not found in user properties", naturalKeyColumnsKey));
        Preconditions.checkNotNull(userProperties.getValue(sfConfFileKey), String.format("Snowflake config file location key {%s} not found in user properties", sfConfFileKey));

        // The stored mode is upper-cased before lookup, so "merge" and "MERGE" select the same
        // mode; if getBuildMode returns null, the check below stops construction.
        this.buildMode = BuildMode.getBuildMode(userProperties.getValue(buildModeKey).toUpperCase());
        Preconditions.checkNotNull(buildMode, String.format("Invalid build mode. %s. Available build options are %s", buildMode, Arrays.asList(BuildMode.values())));

        // Must run before the next lines, which read the database and schema from sfOptions; the
        // checks inside guarantee that both are present.
        populateSfOptions();
        this.databaseName = sfOptions.getProperty(sfDatabaseKey).toUpperCase();
        this.schemaName = sfOptions.getProperty(sfSchemaKey).toUpperCase();
        this.tableName = userProperties.getValue(tableNameKey).toUpperCase();

        this.stagingDatabaseName = this.databaseName;
        this.stagingSchemaName = this.schemaName;
        // Staging defaults to the target database and schema with a suffixed table name, so table
        // "orders" gives "ORDERS_STAGING_TEMP". Each sfStaging* option overrides one part and is
        // upper-cased as well.
        this.stagingTableName = this.tableName + "_STAGING_TEMP";
        if (sfOptions.getProperty(sfStagingDatabaseKey) != null)
            this.stagingDatabaseName = sfOptions.getProperty(sfStagingDatabaseKey).toUpperCase();
        if (sfOptions.getProperty(sfStagingSchemaKey) != null)
            this.stagingSchemaName = sfOptions.getProperty(sfStagingSchemaKey).toUpperCase();
        if (sfOptions.getProperty(sfStagingTableKey) != null)
            this.stagingTableName = sfOptions.getProperty(sfStagingTableKey).toUpperCase();

        // Splits on commas and the spaces around them, so "id , code" yields ["id", "code"];
        // spaces at the very ends remain and are trimmed later in validateNaturalKeys. The
        // resulting list is fixed-size.
        this.naturalKeyColumns = Arrays.asList(userProperties.getValue(naturalKeyColumnsKey).split("\\s*,\\s*"));

        // should we use staging table
        if (!this.stagingDatabaseName.equals(this.databaseName) || !this.stagingSchemaName.equals(this.schemaName)) {
            this.useStaging = true;
        }
    }

    /**
     * File values load first, then the JSON in sfOptions overrides them key by key. A file read
     * failure is only logged. The checks at the end still run, so a missing file surfaces as a
     * NullPointerException naming the first absent key. JSON that can't be parsed stops here.
     */
    private void populateSfOptions() {
        try {
            String sfPropertiesFile = userProperties.getValue(sfConfFileKey);
            LOGGER.debug("Reading snowflake properties file: {}", sfPropertiesFile);
            try (FileInputStream propertiesStream = new FileInputStream(sfPropertiesFile)) {
                sfOptions.load(propertiesStream);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read snowflake properties file, {}", e.getMessage());
        }

        if (userProperties.getValue(sfOptionsKey) != null) {
            // override default options
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> overrideProperties = mapper.readValue(userProperties.getValue(sfOptionsKey), new TypeReference<Map<String, String>>() {
                });
                // JSON keys replace file values of the same name and other file values stay. For
                // example, a file with sfSchema=PUBLIC and JSON {"sfSchema":"SALES"} gives SALES.
                sfOptions.putAll(overrideProperties);
            } catch (IOException e) {
                LOGGER.error("Error while overriding snowflake properties, {}", e.getMessage());
                // Rethrows the parse failure unchecked, so bad JSON stops construction instead of
                // being logged and skipped.
                Throwables.propagate(e);
            }
        }

        // Each check throws a NullPointerException naming the key. An empty value passes.
        Preconditions.checkNotNull(sfOptions.getProperty(sfSchemaKey), String.format("Snowflake schema key {%s} cannot be null", sfSchemaKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfDatabaseKey), String.format("Snowflake database key {%s} cannot be null", sfDatabaseKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfAccountKey), String.format("Snowflake account key {%s} cannot be null", sfAccountKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfPasswordKey), String.format("Snowflake password key {%s} cannot be null", sfPasswordKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfUrlKey), String.format("Snowflake url key {%s} cannot be null", sfUrlKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfUserKey), String.format("Snowflake user key {%s} cannot be null", sfUserKey));
        Preconditions.checkNotNull(sfOptions.getProperty(sfWarehouseKey), String.format("Snowflake warehouse key {%s} cannot be null", sfWarehouseKey));
    }

    public void validate() throws ExtensionsProcessingException {
        this.validateNaturalKeys();
        this.validateColumnDatatypes();
    }

    /**
     * Trims and lower-cases each key before lookup, so columnMap keys must be lower case to match;
     * a natural key "ID" is looked up as "id". Every unknown name is collected first, so one
     * exception lists them all together with the known columns.
     */
    public void validateNaturalKeys() throws ExtensionsProcessingException {
        List<String> unknownColumn = Lists.newArrayListWithExpectedSize(0);
        for (String col : naturalKeyColumns) {
            col = col.trim().toLowerCase();
            if (this.columnMap.get(col) == null) {
                unknownColumn.add(col);
            }
        }

        if (unknownColumn.size() != 0) {
            throw new ExtensionsProcessingException(String.format("Natural key columns %s not found in the table column list %s", unknownColumn, columnMap.keySet()));
        }
    }

    public void validateColumnDatatypes() throws ExtensionsProcessingException {
        boolean hasUnsupportedColumn = false;
        // Matched as prefixes of the lower-cased type, so "array<string>" or "struct<a:int>" is
        // rejected. Each offending column is logged, then one exception covers them all.
        String[] unsupportedDataTypes = {"array", "struct", "map"};

        for (Map.Entry<String, String> entry : this.columnMap.entrySet()) {
            String val = entry.getValue().toLowerCase();
            if (StringUtils.startsWithAny(val, unsupportedDataTypes)) {
                hasUnsupportedColumn = true;
                LOGGER.debug("Unsupported column: {}, datatype: {}", entry.getKey(), val);
            }
        }

        if (hasUnsupportedColumn) {
            throw new ExtensionsProcessingException(Arrays.asList(unsupportedDataTypes) + " data types are not supported. Please check pipeline.");
        }
    }

    /**
     * Rewrites each column's type in place with the form returned by SnowflakeUtil, doing a put
     * only when the returned string is a different object from the current one. Keys are
     * unchanged, so natural key lookups still work after the call.
     */
    public void updateColumnDataTypes() {
        this.columnMap.forEach((k, v) -> {
            final String newDataType = SnowflakeUtil.getSfCompatibleDataType(v);
            if (newDataType != v) {
                this.columnMap.put(k, newDataType);
            }
        });
    }

    public Properties getSfOptions() {
        return sfOptions;
    }

    public BuildMode getBuildMode() {
        return buildMode;
    }

    public void setBuildMode(BuildMode buildMode) {
        this.buildMode = buildMode;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getStagingDatabaseName() {
        return stagingDatabaseName;
    }

    public String getStagingSchemaName() {
        return stagingSchemaName;
    }

    public String getStagingTableName() {
        return stagingTableName;
    }

    public List<String> getNaturalKeyColumns() {
        return naturalKeyColumns;
    }

    public Map<String, String> getColumnMap() {
        return columnMap;
    }

    public void setColumnMap(Map<String, String> columnMap) {
        this.columnMap = columnMap;
    }

    /**
     * These getters read keys that populateSfOptions required, so the keys were present at
     * construction; get returns Object, hence the toString.
     */
    public String getSfUrl() {
        return getSfOptions().get(sfUrlKey).toString();
    }

    public String getSfAccount() {
        return getSfOptions().get(sfAccountKey).toString();
    }

    public String getSfPassword() {
        return getSfOptions().get(sfPasswordKey).toString();
    }

    public String getSfUser() {
        return getSfOptions().get(sfUserKey).toString();
    }

    public String getSfWarehouse() {
        return getSfOptions().get(sfWarehouseKey).toString();
    }

    /**
     * Only the exact lower-case text "true" enables the check; "TRUE", "yes" or an absent key give
     * false.
     */
    public boolean validateRowCount() {
        String val = userProperties.getValue(this.validateRowCountKey);
        if (val != null && val.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the user flag is exactly "true" and the staging database or schema
     * differs from the target; either condition alone returns false.
     */
    public boolean useStaging() {
        String val = userProperties.getValue(this.useStagingKey);
        if (val != null && val.equals("true") && this.useStaging) {
            return true;
        }
        return false;
    }


}
