/*
 * Part of the stand-in for the Oracle database (H2 in Oracle mode): readies each connection the way an Oracle
 * session looks (the user's own schema current, the dictionary views of schema SYS found without a prefix) and
 * runs dictionary.sql, which creates the Oracle dictionary views over H2's INFORMATION_SCHEMA, once per database
 * and process. Also holds the Java functions that script declares.
 */
package oracle.jdbc.stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.h2.util.ScriptReader;

public final class Dictionary {

    /** The databases this process has run the script on. */
    private static final Set<String> PREPARED = new HashSet<>();

    private Dictionary() {
    }

    /** Called by the driver on each new connection; database names the H2 database. */
    public static void prepare(Connection h2, String database) throws SQLException {
        try (Statement st = h2.createStatement()) {
            String user;
            boolean admin;
            try (ResultSet rs = st.executeQuery(
                    "select USER_NAME, IS_ADMIN from INFORMATION_SCHEMA.USERS where USER_NAME = CURRENT_USER")) {
                rs.next();
                user = rs.getString(1);
                admin = rs.getBoolean(2);
            }
            String schema = quote(user);
            if (admin) {
                st.execute("create schema if not exists " + schema + " authorization " + schema);
                synchronized (PREPARED) {
                    if (!PREPARED.contains(database)) {
                        runScript(st);
                        PREPARED.add(database);
                    }
                }
            }
            try (ResultSet rs = st.executeQuery(
                    "select 1 from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = CURRENT_USER")) {
                if (rs.next()) {
                    st.execute("set schema " + schema);
                }
            }
            st.execute("set schema_search_path SYS, PUBLIC");
        }
    }

    private static void runScript(Statement st) throws SQLException {
        try (Reader in = new InputStreamReader(Dictionary.class.getResourceAsStream("dictionary.sql"),
                StandardCharsets.UTF_8)) {
            ScriptReader script = new ScriptReader(in);
            for (String sql = script.readStatement(); sql != null; sql = script.readStatement()) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException("dictionary.sql: " + e.getMessage(), e);
        }
    }

    /**
     * The Oracle name of an H2 data type; fraction is the fractional seconds precision (scale) of a TIMESTAMP,
     * 0 for the columns declared DATE in Oracle mode. SQL function SYS.ORA_TYPE.
     */
    public static String oracleType(String h2Type, Integer fraction) {
        if (h2Type == null) {
            return null;
        }
        switch (h2Type) {
        case "CHARACTER VARYING":
        case "VARCHAR_IGNORECASE":
            return "VARCHAR2";
        case "CHARACTER":
            return "CHAR";
        case "CHARACTER LARGE OBJECT":
            return "CLOB";
        case "BINARY LARGE OBJECT":
            return "BLOB";
        case "BINARY":
        case "BINARY VARYING":
            return "RAW";
        case "NUMERIC":
        case "DECIMAL":
        case "DECFLOAT":
        case "INTEGER":
        case "BIGINT":
        case "SMALLINT":
        case "TINYINT":
            return "NUMBER";
        case "DOUBLE PRECISION":
            return "BINARY_DOUBLE";
        case "REAL":
            return "BINARY_FLOAT";
        case "TIMESTAMP":
            return fraction != null && fraction == 0 ? "DATE" : "TIMESTAMP";
        default:
            return h2Type;
        }
    }

    /**
     * The DDL of a table or view as its dictionary rows describe it. SQL function DBMS_METADATA.GET_DDL(object_type,
     * name[, schema]); the schema defaults to the current one.
     */
    public static String getDdl(Connection conn, String type, String name) throws SQLException {
        return getDdl(conn, type, name, null);
    }

    public static String getDdl(Connection conn, String type, String name, String schema) throws SQLException {
        String owner = schema != null ? schema : conn.getSchema();
        String qualified = quote(owner) + "." + quote(name);
        if ("VIEW".equals(type)) {
            List<String[]> view = rows(conn, "select TEXT from SYS.ALL_VIEWS where OWNER = ? and VIEW_NAME = ?",
                    owner, name);
            if (!view.isEmpty()) {
                return "CREATE OR REPLACE FORCE VIEW " + qualified + " AS " + view.get(0)[0];
            }
        } else if ("TABLE".equals(type)) {
            StringBuilder ddl = new StringBuilder();
            for (String[] c : rows(conn, "select COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE,"
                    + " DATA_DEFAULT, NULLABLE from SYS.ALL_TAB_COLUMNS where OWNER = ? and TABLE_NAME = ?"
                    + " order by COLUMN_ID", owner, name)) {
                String dataType = c[1];
                if (c[2] != null) {
                    dataType += "(" + c[2] + ")";
                } else if (c[3] != null) {
                    dataType += "(" + c[3] + "," + c[4] + ")";
                } else if (dataType.startsWith("TIMESTAMP") && c[4] != null) {
                    dataType = "TIMESTAMP(" + c[4] + ")" + dataType.substring("TIMESTAMP".length());
                }
                ddl.append(ddl.length() == 0 ? "CREATE TABLE " + qualified + "\n   (\t" : ",\n\t")
                        .append(quote(c[0])).append(' ').append(dataType);
                ddl.append(c[5] != null ? " DEFAULT " + c[5] : "").append("N".equals(c[6]) ? " NOT NULL ENABLE" : "");
            }
            if (ddl.length() > 0) {
                for (String[] k : rows(conn, "select CONSTRAINT_NAME, CONSTRAINT_TYPE, SEARCH_CONDITION, R_OWNER,"
                        + " R_CONSTRAINT_NAME, DELETE_RULE from SYS.ALL_CONSTRAINTS where OWNER = ? and TABLE_NAME = ?"
                        + " order by INSTR('PURC', CONSTRAINT_TYPE), CONSTRAINT_NAME", owner, name)) {
                    ddl.append(",\n\t CONSTRAINT ").append(quote(k[0]));
                    switch (k[1]) {
                    case "P":
                    case "U":
                        ddl.append("P".equals(k[1]) ? " PRIMARY KEY (" : " UNIQUE (")
                                .append(columns(conn, owner, k[0])[1]).append(')');
                        break;
                    case "R":
                        String[] target = columns(conn, k[3], k[4]);
                        ddl.append(" FOREIGN KEY (").append(columns(conn, owner, k[0])[1]).append(") REFERENCES ")
                                .append(quote(k[3])).append('.').append(quote(target[0])).append(" (")
                                .append(target[1]).append(')')
                                .append("CASCADE".equals(k[5]) || "SET NULL".equals(k[5]) ? " ON DELETE " + k[5] : "");
                        break;
                    default:
                        ddl.append(" CHECK (").append(k[2]).append(')');
                    }
                    ddl.append(" ENABLE");
                }
                return ddl.append("\n   )").toString();
            }
        }
        throw new SQLException("ORA-31603: object \"" + name + "\" of type " + type + " not found in schema \""
                + owner + "\"", "99999", 31603);
    }

    /** The table and the quoted, comma-separated columns of a constraint. */
    private static String[] columns(Connection conn, String owner, String constraint) throws SQLException {
        String table = null;
        StringBuilder columns = new StringBuilder();
        for (String[] c : rows(conn, "select TABLE_NAME, COLUMN_NAME from SYS.ALL_CONS_COLUMNS"
                + " where OWNER = ? and CONSTRAINT_NAME = ? order by POSITION", owner, constraint)) {
            table = c[0];
            columns.append(columns.length() == 0 ? "" : ", ").append(quote(c[1]));
        }
        return new String[] { table, columns.toString() };
    }

    static List<String[]> rows(Connection conn, String sql, String... args) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
