/*
 * Part of the stand-in for Oracle's JDBC driver: wraps the H2 connection, and the statements, result sets and
 * metadata reached from it, so that the connection is an oracle.jdbc.OracleConnection, metadata reports the
 * Oracle URL and the product name Oracle, result set columns report Oracle type names (VARCHAR2, NUMBER, DATE, ...),
 * and the Oracle SQL forms H2 lacks are rewritten (OracleSql): CURSOR(select ...) columns, DELETE FROM (query).
 * CREATE USER and DROP USER ... CASCADE, run through a statement, also create and drop the user's schema, as in
 * Oracle; ALTER SESSION SET CURRENT_SCHEMA becomes H2's SET SCHEMA.
 */
package oracle.jdbc.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleProxy implements InvocationHandler {

    private static final Class<?>[] WRAPPED = { CallableStatement.class, PreparedStatement.class, Statement.class,
            ResultSet.class, ResultSetMetaData.class, DatabaseMetaData.class };

    private static final Pattern USER_DDL = Pattern.compile(
            "\\s*(CREATE|DROP)\\s+USER\\s+(\"(?:[^\"]|\"\")+\"|[\\w$#]+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern CURRENT_SCHEMA = Pattern.compile(
            "\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\"(?:[^\"]|\"\")+\"|[\\w$#]+)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final Object target;
    private final String url;
    private Object connection;
    /** The column names of the CURSOR() columns of the statement's SQL, by column label. */
    private final Map<String, List<String>> cursors;

    private OracleProxy(Object target, String url, Object connection, Map<String, List<String>> cursors) {
        this.target = target;
        this.url = url;
        this.connection = connection;
        this.cursors = cursors;
    }

    /** The H2 connection as an oracle.jdbc.OracleConnection whose metadata reports the Oracle URL. */
    public static oracle.jdbc.internal.OracleConnection connection(Connection h2, String url) {
        OracleProxy handler = new OracleProxy(h2, url, null, Map.of());
        handler.connection = Proxy.newProxyInstance(OracleProxy.class.getClassLoader(),
                new Class<?>[] { oracle.jdbc.internal.OracleConnection.class }, handler);
        return (oracle.jdbc.internal.OracleConnection) handler.connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "unwrap":
        case "isWrapperFor":
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return method.getName().equals("unwrap") ? proxy : Boolean.TRUE;
            }
            break;
        case "getConnection":
            if (!(target instanceof Connection) && method.getParameterCount() == 0) {
                return connection;
            }
            break;
        case "getServerSessionInfo":
            Properties info = new Properties();
            info.setProperty("AUTH_NLS_LXLAN",
                    Locale.getDefault().getDisplayLanguage(Locale.ENGLISH).toUpperCase(Locale.ROOT));
            return info;
        case "getURL":
            if (target instanceof DatabaseMetaData) {
                return url;
            }
            break;
        case "getDatabaseProductName":
            return "Oracle";
        case "getObject":
            if (target instanceof ResultSet && method.getParameterCount() == 1) {
                String label = args[0] instanceof String ? (String) args[0]
                        : ((ResultSet) target).getMetaData().getColumnLabel((Integer) args[0]);
                List<String> names = cursors.get(label.toUpperCase(Locale.ROOT));
                if (names != null) {
                    return OracleSql.nested(((ResultSet) target).getArray(label), names);
                }
            }
            break;
        case "getColumnTypeName":
            ResultSetMetaData md = (ResultSetMetaData) target;
            int column = (Integer) args[0];
            return Dictionary.oracleType(md.getColumnTypeName(column), md.getScale(column));
        case "execute":
        case "executeUpdate":
            String sql = args != null && args[0] instanceof String ? (String) args[0] : "";
            Matcher m = CURRENT_SCHEMA.matcher(sql);
            if (m.matches()) {
                args[0] = "set schema " + m.group(1);
                break;
            }
            m = USER_DDL.matcher(sql);
            if (target instanceof Statement && m.matches()) {
                boolean result = userDdl((Statement) target, m);
                return method.getReturnType() == boolean.class ? (Object) result : (Object) 0;
            }
            break;
        default:
        }
        Map<String, List<String>> cursors = this.cursors;
        if (args != null && args.length > 0 && args[0] instanceof String
                && (method.getName().startsWith("prepare") || method.getName().startsWith("execute"))) {
            cursors = new HashMap<>();
            args[0] = OracleSql.rewrite((String) args[0], cursors);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result != null && result != target) {
            for (Class<?> type : WRAPPED) {
                if (type.isInstance(result) && method.getReturnType().isAssignableFrom(type)) {
                    return Proxy.newProxyInstance(OracleProxy.class.getClassLoader(), new Class<?>[] { type },
                            new OracleProxy(result, url, connection, cursors));
                }
            }
        }
        return result;
    }

    /**
     * An Oracle user is its schema too: H2 keeps the two apart, and refuses to drop a user that owns a schema.
     * A schema without an H2 user is a user here as well (ALL_USERS lists the schemas).
     */
    private static boolean userDdl(Statement st, Matcher m) throws java.sql.SQLException {
        String name = m.group(2);
        if (m.group(1).equalsIgnoreCase("CREATE")) {
            boolean result = st.execute(m.group());
            st.execute("create schema if not exists " + name + " authorization " + name);
            return result;
        }
        String plain = name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"")
                : name.toUpperCase(Locale.ROOT);
        Connection h2 = st.getConnection();
        if (m.group(3).trim().equalsIgnoreCase("CASCADE")) {
            boolean user = !Dictionary.rows(h2, "select 1 from INFORMATION_SCHEMA.USERS where USER_NAME = ?", plain)
                    .isEmpty();
            if (!user || !plain.equals(h2.getMetaData().getUserName())) { // the current user stays, as in Oracle
                st.execute("drop schema " + (user ? "if exists " : "") + name + " cascade");
            }
            if (!user) {
                return false;
            }
        }
        return st.execute(m.group());
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
