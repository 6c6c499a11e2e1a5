package kd.bos.ksql.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's KSQL JDBC driver, for PostgreSQL only. It takes the KSQL URL of
 * DataSourceURLs ("jdbc:ksql:PostgreSQL://host:port/db"), hands on to the PostgreSQL driver, and
 * turns the KSQL that the module's SQL uses into PostgreSQL: "select top N,M" paging, the
 * KSQL_USERTABLES and KSQL_USERCOLUMNS look-ups, EXEC P_ALTERPK, EXEC p_AlterColumn, {ts'...'},
 * DATETIME and NCLOB.
 */
public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:ksql:PostgreSQL:";

    private static final Pattern TOP = Pattern.compile("(?i)\\bselect\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+");
    private static final Pattern EXEC = Pattern.compile("(?is)^\\s*EXEC\\s+(P_ALTERPK|p_AlterColumn)\\s+(.*?)\\s*;?\\s*$");
    private static final Pattern ARG = Pattern.compile("'((?:[^']|'')*)'");
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\}");
    private static final Pattern DATETIME = Pattern.compile("(?i)\\bDATETIME\\b");
    private static final Pattern NCLOB = Pattern.compile("(?i)\\bNCLOB\\b");

    private static final String USER_TABLES = "(select upper(table_name) ksql_tabname from information_schema.tables"
            + " where table_schema = current_schema()) ksql_usertables";
    private static final String USER_COLUMNS = "(select upper(table_name) ksql_col_tabname, upper(column_name) ksql_col_name"
            + " from information_schema.columns where table_schema = current_schema()) ksql_usercolumns";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection target = new org.postgresql.Driver().connect("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
        return (Connection) wrap(target, Connection.class);
    }

    /**
     * A proxy that turns the SQL text handed to a statement-making or executing method into
     * PostgreSQL; statements made by a connection are wrapped the same way.
     */
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && !"nativeSQL".equals(method.getName())) {
                args[0] = translate((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return "createStatement".equals(method.getName()) ? wrap(result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    static String translate(String sql) {
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            List<String> args = new ArrayList<>();
            Matcher arg = ARG.matcher(exec.group(2));
            while (arg.find()) {
                args.add(arg.group(1).replace("''", "'"));
            }
            if ("P_ALTERPK".equalsIgnoreCase(exec.group(1))) {
                return "ALTER TABLE " + args.get(1) + " ADD CONSTRAINT " + args.get(0) + " PRIMARY KEY (" + args.get(2) + ")";
            }
            String column = "ALTER TABLE " + args.get(0) + " ALTER COLUMN " + args.get(1);
            String ddl = column + " TYPE " + args.get(2);
            if (!args.get(3).isEmpty()) {
                ddl += ";" + column + ("NOT NULL".equalsIgnoreCase(args.get(3)) ? " SET NOT NULL" : " DROP NOT NULL");
            }
            if (args.size() > 5 && !args.get(5).isEmpty()) {
                ddl += ";" + column + " SET DEFAULT " + args.get(5);
            }
            return ddl;
        }
        String out = sql.replace("KSQL_USERTABLES", USER_TABLES).replace("KSQL_USERCOLUMNS", USER_COLUMNS);
        out = TS.matcher(out).replaceAll("TIMESTAMP '$1'");
        out = NCLOB.matcher(DATETIME.matcher(out).replaceAll("TIMESTAMP")).replaceAll("TEXT");
        Matcher top = TOP.matcher(out);
        while (top.find()) {
            int end = endOfSelect(out, top.end());
            out = out.substring(0, top.start()) + "select " + out.substring(top.end(), end)
                    + " limit " + top.group(1) + " offset " + top.group(2) + out.substring(end);
            top = TOP.matcher(out);
        }
        return out;
    }

    /**
     * Where the select that starts before from ends: at the parenthesis that closes the one it is
     * in, or at the end of the text.
     */
    private static int endOfSelect(String sql, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && depth-- == 0) {
                return i;
            }
        }
        return sql.length();
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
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
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
