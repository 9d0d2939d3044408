// Stand-in for the Snowflake Spark connector, as no Snowflake warehouse can be had here: reads and writes the embedded
// H2 database of the SnowflakeDriver stand-in through Spark's own JDBC source.
package net.snowflake.spark.snowflake;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.snowflake.client.jdbc.SnowflakeDriver;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

import scala.Tuple2;
import scala.collection.immutable.Map;

public class DefaultSource implements RelationProvider, CreatableRelationProvider {
    private final JdbcRelationProvider jdbc = new JdbcRelationProvider();
    private static final List<DataType> INTEGRAL_TYPES = Arrays.asList(DataTypes.ByteType, DataTypes.ShortType, DataTypes.IntegerType, DataTypes.LongType);

    /**
     * Reads the rows of the option query.
     */
    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        // A read needs the query option: with only dbtable given, parameters.apply throws here.
        // The Snowflake Spark connector also reads a whole dbtable.
        return jdbc.createRelation(sqlContext, jdbcOptions(parameters, "query", parameters.apply("query")));
    }

    /**
     * Writes the rows to the option dbtable, a table of sfDatabase.sfSchema or a qualified
     * "D"."S".T, between the ;-separated preactions and postactions. As the warehouse does, names
     * are stored upper-case, integral types as NUMBER(38,0) and strings as VARCHAR.
     */
    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode, Map<String, String> parameters, Dataset<Row> data) {
        runActions(parameters, "preactions");
        String table = parameters.apply("dbtable");
        if (!table.contains(".")) {
            table = String.format("\"%s\".\"%s\".%s", parameters.apply("sfDatabase").toUpperCase(), parameters.apply("sfSchema").toUpperCase(), table);
        }
        Column[] columns = Arrays.stream(data.schema().fields())
                .map(f -> data.col(f.name()).cast(INTEGRAL_TYPES.contains(f.dataType()) ? DataTypes.createDecimalType(38, 0) : f.dataType()).as(f.name().toUpperCase()))
                .toArray(Column[]::new);
        String stringColumns = Arrays.stream(data.schema().fields()).filter(f -> f.dataType() == DataTypes.StringType)
                .map(f -> f.name().toUpperCase() + " VARCHAR(16777216)").collect(Collectors.joining(","));
        Map<String, String> options = jdbcOptions(parameters, "dbtable", table);
        if (!stringColumns.isEmpty()) {
            options = options.$plus(new Tuple2<>("createTableColumnTypes", stringColumns));
        }
        BaseRelation relation = jdbc.createRelation(sqlContext, mode, options, data.select(columns));
        runActions(parameters, "postactions");
        return relation;
    }

    private static Map<String, String> jdbcOptions(Map<String, String> parameters, String key, String sql) {
        return new scala.collection.immutable.HashMap<String, String>()
                .$plus(new Tuple2<>("url", SnowflakeDriver.h2Url(parameters.apply("sfURL"))))
                .$plus(new Tuple2<>(key, SnowflakeDriver.translate(sql)));
    }

    private static void runActions(Map<String, String> parameters, String key) {
        String actions = parameters.getOrElse(key, () -> "");
        // Preactions and postactions each get their own connection, opened before and after the
        // JDBC write and outside any transaction with it.
        try (Connection connection = new SnowflakeDriver().connect(SnowflakeDriver.URL_PREFIX + parameters.apply("sfURL"), new Properties());
             Statement statement = connection.createStatement()) {
            for (String sql : actions.split(";")) {
                if (!sql.isBlank()) {
                    statement.executeQuery(sql).close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to run " + key, e);
        }
    }
}
