/*
 * Part of the stand-in for Oracle's JDBC driver: wraps the H2 connection, and the statements, result sets and
 * metadata reached from it, so that the connection is an oracle.jdbc.OracleConnection, metadata reports the
 * Oracle URL and the product name Oracle, result set columns report Oracle type names (VARCHAR2, NUMBER, DATE, ...),
 * and the Oracle SQL forms H2 lacks are rewritten (OracleSql): CURSOR(select ...) columns, DELETE FROM (query).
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

public final class OracleProxy implements InvocationHandler {

    private static final Class<?>[] WRAPPED = { CallableStatement.class, PreparedStatement.class, Statement.class,
            ResultSet.class, ResultSetMetaData.class, DatabaseMetaData.class };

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

    @Override
    public String toString() {
        return target.toString();
    }
}
