// Stand-in for the Snowflake JDBC driver, as no Snowflake warehouse can be had here: it hands each statement to an
// embedded H2 database kept in the file that sfURL names (jdbc:snowflake://<sfURL> -> jdbc:h2:<sfURL>).
// Sign-in is not rebuilt: user, password, account and warehouse are not checked.
package net.snowflake.client.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SnowflakeDriver implements Driver {
    public static final String URL_PREFIX = "jdbc:snowflake://";

    private static final Pattern DATABASE_TABLES = Pattern.compile("\"([^\"]+)\"\\.INFORMATION_SCHEMA\\.TABLES");
    private static final Pattern MERGE_TARGET = Pattern.compile("^MERGE INTO (\\S+)");

    static {
        try {
            DriverManager.registerDriver(new SnowflakeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String h2Url(String sfUrl) {
        return "jdbc:h2:" + sfUrl;
    }

    /**
     * Rewrites the warehouse's names for H2, whose schemas have one level: schema S of database D
     * is the H2 schema "D.S", and database D itself the H2 schema "D".
     */
    public static String translate(String sql) {
        sql = sql.trim()
                .replaceFirst("^CREATE DATABASE ", "CREATE SCHEMA ")
                .replaceFirst("^(CREATE SCHEMA IF NOT EXISTS )\"([^\"]+)\"\\.(\\w+)$", "$1\"$2.$3\"")
                .replaceAll("\"([^\"]+)\"\\.\"([^\"]+)\"\\.", "\"$1.$2\".");
        // the tables of database D only, under their schema names within D
        return DATABASE_TABLES.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(String.format(
                "(SELECT SUBSTRING(TABLE_SCHEMA, %d) TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE LEFT(TABLE_SCHEMA, %d) = '%s.')",
                m.group(1).length() + 2, m.group(1).length() + 1, m.group(1).replace("'", "''"))));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = DriverManager.getConnection(h2Url(url.substring(URL_PREFIX.length())));
        return proxy(Connection.class, (p, method, args) -> {
            if (method.getName().equals("createStatement") && args == null) {
                return statement(h2.createStatement());
            }
            if (method.getName().equals("prepareStatement")) {
                args[0] = translate((String) args[0]);
            }
            return call(method, h2, args);
        });
    }

    /**
     * executeQuery answers any statement, as the warehouse does: a query with its rows, a MERGE
     * with the rows it inserted and updated, anything else with its status.
     */
    private static Statement statement(Statement h2) {
        return proxy(Statement.class, (p, method, args) -> {
            if (!method.getName().equals("executeQuery")) {
                return call(method, h2, args);
            }
            String sql = translate((String) args[0]);
            if (sql.toUpperCase().startsWith("SELECT")) {
                return h2.executeQuery(sql);
            }
            SimpleResultSet result = new SimpleResultSet();
            Matcher merge = MERGE_TARGET.matcher(sql);
            if (merge.find()) {
                long before = count(h2, merge.group(1));
                long changed = h2.executeUpdate(sql);
                long inserted = count(h2, merge.group(1)) - before;
                result.addColumn("number of rows inserted", Types.BIGINT, 19, 0);
                result.addColumn("number of rows updated", Types.BIGINT, 19, 0);
                result.addRow(inserted, changed - inserted);
            } else {
                h2.execute(sql);
                result.addColumn("status", Types.VARCHAR, 0, 0);
                result.addRow("Statement executed successfully.");
            }
            return result;
        });
    }

    private static long count(Statement h2, String table) throws SQLException {
        try (ResultSet rs = h2.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(SnowflakeDriver.class.getName());
    }
}
