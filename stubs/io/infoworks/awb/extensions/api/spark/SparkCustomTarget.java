// Stand-in for the pipeline platform's extension API, which no registry serves: only what this project calls.
package io.infoworks.awb.extensions.api.spark;

import io.infoworks.awb.extensions.exceptions.ExtensionsProcessingException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;

/**
 * A custom target the platform creates, initialises with the user's properties and then hands the
 * dataset to write.
 */
public interface SparkCustomTarget {
    void initialiseContext(SparkSession sparkSession, UserProperties userProperties, ProcessingContext processingContext);

    void writeToTarget(Dataset dataset) throws ExtensionsProcessingException;
}
