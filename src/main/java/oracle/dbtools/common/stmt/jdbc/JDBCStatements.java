package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * Prepares {@link Statement}s on a JDBC connection.
 */
public class JDBCStatements {

    /**
     * @return the statement, prepared; the caller closes it
     */
    public BindableQuery query(Connection conn, Statement statement) throws SQLException {
        // Prepared from the '?' text; values are set later by position through bind.
        return new BindableQuery(statement, conn.prepareStatement(statement.jdbcText()));
    }

    /**
     * @return the statement, prepared as a call whose OUT parameters are
     *         registered; the caller closes it
     */
    public BindableCall call(Connection conn, Statement statement) throws SQLException {
        // OUT and INOUT parameters are registered while wrapping, before any value is bound.
        return new BindableCall(statement, conn.prepareCall(statement.jdbcText()));
    }
}
