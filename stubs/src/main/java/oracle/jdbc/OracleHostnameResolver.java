/*
 * Stand-in for Oracle's JDBC host name resolver hook (oracle.jdbc.OracleHostnameResolver).
 */
package oracle.jdbc;

import java.net.InetAddress;
import java.net.UnknownHostException;

@FunctionalInterface
public interface OracleHostnameResolver {

    InetAddress[] getAllByName(String host) throws UnknownHostException;
}
