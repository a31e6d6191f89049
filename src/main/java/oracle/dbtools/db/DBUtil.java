package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;

/**
 * Runs small queries on a connection; an error is kept for {@link #getLastException()} instead of thrown.
 */
public final class DBUtil {

    private final Connection conn;
    private SQLException lastException;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        // Each call makes a new instance, so the last exception belongs to that instance only.
        return new DBUtil(conn);
    }

    /**
     * @param sql a query with {@code :NAME} binds
     * @param binds the bind values by name (case ignored)
     * @return the first column of the first row as text; null when there is no row or the query failed
     */
    public String executeReturnOneCol(String sql, Map<String, String> binds) {
        // Cleared first, so getLastException describes only this call.
        lastException = null;
        try (BindableQuery q = new JDBCStatements().query(conn, new Statements().query().content(sql).build())) {
            try (ResultSet rs = q.bind(binds).executeQuery()) {
                // Null also comes back when the first column is SQL NULL. Check getLastException
                // to tell that apart from a failure.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            lastException = e;
            return null;
        }
    }

    /**
     * @return the error of the last query, or null when it ran
     */
    public SQLException getLastException() {
        return lastException;
    }
}
