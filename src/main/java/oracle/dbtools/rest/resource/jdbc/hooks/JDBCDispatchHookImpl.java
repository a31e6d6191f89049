/*
 * Holds one procedure name, checked when the hook is built, and runs that procedure on whatever
 * connection it is given.
 */
package oracle.dbtools.rest.resource.jdbc.hooks;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Calls a procedure without arguments (JDBC escape syntax {@code {call name()}}).
 */
class JDBCDispatchHookImpl implements JDBCDispatchHook {
    private final String procedure;

    JDBCDispatchHookImpl(String procedure) {
        // The name is put straight into the call text, so it must be one to three dot-separated
        // identifiers that each start with a letter. For example, pkg.proc passes and pkg.proc;
        // fails.
        if (!procedure.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*){0,2}")) {
            throw new IllegalArgumentException("not a procedure name: " + procedure);
        }
        this.procedure = procedure;
    }

    @Override
    public void call(Connection connection) throws SQLException {
        try (CallableStatement call = connection.prepareCall("{call " + procedure + "()}")) {
            call.execute();
        }
    }

    @Override
    public String toString() {
        return procedure;
    }
}
