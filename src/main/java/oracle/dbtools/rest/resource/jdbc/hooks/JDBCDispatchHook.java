package oracle.dbtools.rest.resource.jdbc.hooks;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * A hook that calls a database procedure on the request's connection.
 */
public interface JDBCDispatchHook extends DispatchHook {
    /**
     * Runs the procedure on the connection it is given. A database error reaches the caller
     * unchanged.
     */
    void call(Connection connection) throws SQLException;
}
