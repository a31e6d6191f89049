/*
 * Stand-in for Oracle's internal JDBC connection type (oracle.jdbc.internal.OracleConnection), with the session
 * information its callers read. Connections of the stand-in driver implement it.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends oracle.jdbc.OracleConnection {

    /** Session information; key AUTH_NLS_LXLAN holds the session language, e.g. ENGLISH. */
    Properties getServerSessionInfo() throws SQLException;
}
