/*
 * Stand-in for the Oracle package DBMS_ASSERT on the H2 database stand-in: the functions are H2 Java functions
 * (schema DBMS_ASSERT, see dictionary.sql) that check a name and return it, or raise the Oracle error.
 */
package oracle.jdbc.stub;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

public final class DbmsAssert {

    /** An unquoted identifier or a quoted one */
    private static final String NAME = "\\s*(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)\\s*";
    private static final Pattern SIMPLE = Pattern.compile(NAME);
    private static final Pattern QUALIFIED = Pattern.compile(NAME + "(\\." + NAME + ")*(@" + NAME + "(\\." + NAME + ")*)?");

    private DbmsAssert() {
    }

    /** ORA-44001 unless a schema (user) of exactly that name exists */
    public static String schemaName(Connection conn, String name) throws SQLException {
        if (name == null || !exists(conn, "select count(*) from information_schema.schemata where schema_name = ?", name)) {
            throw new SQLException("ORA-44001: invalid schema", "42000", 44001);
        }
        return name;
    }

    /** ORA-44003 unless the text is one SQL name */
    public static String simpleSqlName(String name) throws SQLException {
        if (name == null || !SIMPLE.matcher(name).matches()) {
            throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
        }
        return name;
    }

    /** ORA-44004 unless the text is a name with optional .parts and @database link */
    public static String qualifiedSqlName(String name) throws SQLException {
        if (name == null || !QUALIFIED.matcher(name).matches()) {
            throw new SQLException("ORA-44004: invalid qualified SQL name", "42000", 44004);
        }
        return name;
    }

    /** ORA-44002 unless an object of the name ([owner.]name, unquoted names upper case) exists */
    public static String sqlObjectName(Connection conn, String name) throws SQLException {
        String[] parts = name == null ? new String[0] : name.split("\\.", 2);
        boolean found = parts.length == 2
                ? exists(conn, "select count(*) from sys.all_objects where owner = ? and object_name = ?",
                        unquote(parts[0]), unquote(parts[1]))
                : parts.length == 1 && exists(conn, "select count(*) from sys.all_objects where owner = current_schema"
                        + " and object_name = ?", unquote(parts[0]));
        if (!found) {
            throw new SQLException("ORA-44002: invalid object name", "42000", 44002);
        }
        return name;
    }

    private static String unquote(String name) {
        String n = name.trim();
        return n.startsWith("\"") && n.endsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase();
    }

    private static boolean exists(Connection conn, String sql, String... args) throws SQLException {
        return Integer.parseInt(Dictionary.rows(conn, sql, args).get(0)[0]) > 0;
    }
}
