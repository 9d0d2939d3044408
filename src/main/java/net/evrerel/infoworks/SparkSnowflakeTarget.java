/*
 * Writes a Spark dataset into Snowflake as a custom target. initialiseContext must run first,
 * since it builds the SnowflakeContext that writeToTarget uses. writeToTarget records the
 * dataset's columns, converts and validates their types, chooses a save mode from the build mode,
 * and runs create statements. It then writes through the Snowflake Spark connector, merges the
 * staging table into the target in MERGE mode, and optionally logs the target's row count.
 */
package net.evrerel.infoworks;

import io.infoworks.awb.extensions.api.spark.ProcessingContext;
import io.infoworks.awb.extensions.api.spark.SparkCustomTarget;
import io.infoworks.awb.extensions.api.spark.UserProperties;
import io.infoworks.awb.extensions.exceptions.ExtensionsProcessingException;

import java.util.LinkedList;
import java.util.List;

import net.evrerel.infoworks.utils.BuildMode;
import net.evrerel.infoworks.utils.SnowflakeUtil;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spark custom target that writes a dataset to a Snowflake table.
 */
public class SparkSnowflakeTarget implements SparkCustomTarget {
    private SparkSession spark;
    private UserProperties userProperties;
    private SnowflakeContext sfContext;

    private final Logger LOGGER = LoggerFactory.getLogger(SparkSnowflakeTarget.class);

    public void initialiseContext(SparkSession sparkSession, UserProperties userProperties, ProcessingContext processingContext) {
        this.spark = sparkSession;
        this.userProperties = userProperties;
        this.sfContext = new SnowflakeContext(this.userProperties);
    }

    @Override
    public void writeToTarget(Dataset dataset) throws ExtensionsProcessingException {
        // Order matters: the column map must be set before types are converted and validated,
        // because both read it. Validation therefore sees the converted types.
        sfContext.setColumnMap(SnowflakeUtil.getSchema(dataset));
        sfContext.updateColumnDataTypes();
        preValidation();

        LOGGER.info("Export type: {}", sfContext.getBuildMode());
        LOGGER.info("Database name: {}", sfContext.getDatabaseName());
        LOGGER.info("Schema name: {}", sfContext.getSchemaName());
        LOGGER.info("Table name: {}", sfContext.getTableName());
        LOGGER.info("Table column list:");
        sfContext.getColumnMap().forEach((k,v) -> LOGGER.info("  {}, {}", k, v));
        LOGGER.info("natural key columns: {}", sfContext.getNaturalKeyColumns());
        // count runs a full Spark job over the dataset just for this log line.
        LOGGER.info("Number of records to write: {}", dataset.count());

        List<String> preActionsSqlList = new LinkedList<>();
        List<String> postActionsSqlList = new LinkedList<>();

        String tableName = sfContext.getTableName();
        SaveMode saveMode = SaveMode.Overwrite;
        // APPEND and MERGE on a missing table fall back to OVERWRITE. setBuildMode changes the
        // shared context, so the branches below, the merge check and the final log all see
        // OVERWRITE.
        if (BuildMode.OVERWRITE != sfContext.getBuildMode()) {
            // override mode is set by default so act on other build modes.
            if (!SnowflakeUtil.isSfTableExists(sfContext)) {
                LOGGER.info("Snowflake target table {} does not exist. Switching to OVERWRITE mode.", tableName);
                sfContext.setBuildMode(BuildMode.OVERWRITE);
            } else {
                // table exists
                if (!SnowflakeUtil.isSnowflakeTargetCompatible(spark, sfContext)) {
                    // table is not compatible
                    throw new ExtensionsProcessingException(String.format("Snowflake target table %s is not compatible to perform %s. Please check pipeline.", tableName, sfContext.getBuildMode()));
                }
            }
        }

        // Only OVERWRITE creates the target database and schema; APPEND and MERGE get past the
        // checks above only when the target table already exists.
        if (BuildMode.OVERWRITE == sfContext.getBuildMode()) {
            preActionsSqlList.add(SnowflakeUtil.getCreateDatabaseStmt(sfContext.getDatabaseName()));
            preActionsSqlList.add(SnowflakeUtil.getCreateSchemaStmt(sfContext.getDatabaseName(), sfContext.getSchemaName()));
        } else if (BuildMode.APPEND == sfContext.getBuildMode()) {
            saveMode = SaveMode.Append;
        } else if (BuildMode.MERGE == sfContext.getBuildMode()) {
            // staging table create statements
            if (sfContext.useStaging()) {
                preActionsSqlList.add(SnowflakeUtil.getCreateDatabaseStmt(sfContext.getStagingDatabaseName()));
                preActionsSqlList.add(SnowflakeUtil.getCreateSchemaStmt(sfContext.getStagingDatabaseName(), sfContext.getStagingSchemaName()));
            }
            // data goes to the staging table first and is merged into the target afterwards
            tableName = String.format("\"%s\".\"%s\".%s", sfContext.getStagingDatabaseName(), sfContext.getStagingSchemaName(), sfContext.getStagingTableName());
        }

        LOGGER.info("Pre action sql: {}", preActionsSqlList);
        LOGGER.info("Post action sql: {}", postActionsSqlList);

        SnowflakeUtil.executeStmts(sfContext, preActionsSqlList);
        // After this the preactions option is an empty string, so the connector runs no pre
        // statements; postactions is always empty in this method.
        preActionsSqlList.clear();  // clean before inserting data

        // database and schema are created above through executeStmts, not as write preactions
        dataset.write()
                .format(sfContext.STORAGE_FORMAT)
                .options(sfContext.getSfOptions())
                .mode(saveMode)
                .option("dbtable", tableName)
                .option("preactions", String.join(";", preActionsSqlList))
                .option("postactions", String.join(";", postActionsSqlList))
                .save();

        // Runs only after save returns, so the merge reads the staging rows just written.
        if (BuildMode.MERGE == sfContext.getBuildMode()) {
            // perform merge
            SnowflakeUtil.performTableMerge(sfContext);
        }

        postValidation();

        LOGGER.info("Completed {} to target table {}.{}.{}", sfContext.getBuildMode(), sfContext.getDatabaseName(), sfContext.getSchemaName(), sfContext.getTableName());
    }

    private void preValidation() throws ExtensionsProcessingException {
        this.sfContext.validate();
    }

    /**
     * Only logs the count; no comparison is made and a mismatch raises no error.
     */
    private void postValidation() {
        if (this.sfContext.validateRowCount()) {
            LOGGER.info("Target table row count: {}", SnowflakeUtil.getSfTableRowCount(this.sfContext));
        }
    }
}
