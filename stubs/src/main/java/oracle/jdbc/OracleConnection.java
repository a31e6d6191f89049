/*
 * Stand-in for Oracle's JDBC connection type (oracle.jdbc.OracleConnection). Connections of the stand-in driver
 * (oracle.jdbc.OracleDriver) implement it.
 */
package oracle.jdbc;

import java.sql.Connection;

/**
 * Declares none of the Oracle-specific methods that Oracle's OracleConnection adds to Connection.
 */
public interface OracleConnection extends Connection {
}
