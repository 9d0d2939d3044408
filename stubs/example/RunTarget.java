// The start: does the pipeline platform's part for one write, on a CSV file and key=value user properties.
package example;

import io.infoworks.awb.extensions.api.spark.ProcessingContext;
import io.infoworks.awb.extensions.api.spark.UserProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.evrerel.infoworks.SparkSnowflakeTarget;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Usage: RunTarget <csv file> key=value... Writes the CSV (header row, schema inferred) through
 * SparkSnowflakeTarget; on any failure prints its message and exits with 1.
 */
public class RunTarget {
    public static void main(String[] args) {
        SparkSession spark = SparkSession.builder().master("local[1]").appName("snowflake-target-example").getOrCreate();
        int status = 0;
        try {
            Map<String, String> properties = new HashMap<>();
            for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
                String[] keyValue = arg.split("=", 2);
                properties.put(keyValue[0], keyValue[1]);
            }
            Dataset<Row> dataset = spark.read().option("header", "true").option("inferSchema", "true").csv(args[0]);

            SparkSnowflakeTarget target = new SparkSnowflakeTarget();
            target.initialiseContext(spark, new UserProperties(properties), new ProcessingContext());
            target.writeToTarget(dataset);
        } catch (Exception e) {
            System.err.println("Write failed: " + e.getMessage());
            status = 1;
        }
        spark.stop();
        if (status != 0) {
            System.exit(status);
        }
    }
}
