package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Turns a database error into the HTTP error to throw.
 */
public final class JDBCServletResponseExceptions {
    /**
     * Holds static helpers only.
     */
    private JDBCServletResponseExceptions() {
    }

    /**
     * @return 503 when the database cannot be reached (SQL state class 08), else 500
     */
    public static ServletResponseException handle(SQLException e) {
        final String state = e.getSQLState();
        // SQL state class 08 is a connection exception, for example 08006. A null state falls
        // through to 500.
        if (state != null && state.startsWith("08")) {
            return new ServletResponseException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e);
        }
        return new InternalServerException(e);
    }
}
