/*
 * Stand-in for Oracle's JDBC driver (oracle.jdbc.OracleDriver). The Oracle database is replaced by H2 in Oracle
 * mode: a jdbc:oracle:thin: (or jdbc:oracle:oci:) URL is turned into an H2 TCP URL at the same host and port, the
 * service name or SID naming the database (see oracle.jdbc.stub.Server for the server side).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.stub.Dictionary;
import oracle.jdbc.stub.OracleProxy;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final String OCI_PREFIX = "jdbc:oracle:oci:";

    /** [user/password]@ then [protocol:// or //]host[:port][/service[:server][/instance] | :sid][?name=value&...] */
    private static final Pattern EZ = Pattern.compile("(?:([^/@]*)/([^@]*))?@(?:[A-Za-z]+:(?=//))?(?://)?"
            + "([^:/?]+)(?::(\\d+))?(?:[/:]([\\w.$#-]+)(?::\\w+)?(?:/[\\w.$#-]+)?)?(?:\\?(.*))?");
    /** [user/password]@(DESCRIPTION=...(HOST=h)(PORT=p)...(SERVICE_NAME=s | SID=s)...) */
    private static final Pattern DESCRIPTOR = Pattern.compile("(?:([^/@]*)/([^@]*))?@(\\(.*\\))\\s*");

    static {
        // the stand-in server (oracle.jdbc.stub.Server) binds 127.0.0.1; H2 reads this once, on its first use
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The server-side (OJVM) default connection; there is no database JVM here. */
    public Connection defaultConnection() throws SQLException {
        throw new SQLException("No default connection: the driver is not running inside the database");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(PREFIX) || url.startsWith(OCI_PREFIX));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(url.indexOf(':', "jdbc:oracle:".length()) + 1);
        String user, password, host, port, service, query = null;
        Matcher m = DESCRIPTOR.matcher(rest);
        if (m.matches()) {
            // Only the first HOST and PORT in the descriptor are used, whereas the Oracle driver
            // can try each ADDRESS in a list.
            host = descriptorValue(m.group(3), "HOST");
            port = descriptorValue(m.group(3), "PORT");
            service = descriptorValue(m.group(3), "SERVICE_NAME");
            if (service == null) {
                service = descriptorValue(m.group(3), "SID");
            }
        } else if ((m = EZ.matcher(rest)).matches()) {
            host = m.group(3);
            port = m.group(4);
            service = m.group(5);
            query = m.group(6);
        } else {
            throw new SQLException("ORA-17067: Invalid Oracle URL specified", "99999", 17067);
        }
        if (host == null || service == null || !service.matches("[\\w.$#-]+")) {
            throw new SQLException("ORA-12504: TNS:listener was not given the SERVICE_NAME in CONNECT_DATA",
                    "08001", 12504);
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    props.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        user = m.group(1) != null && !m.group(1).isEmpty() ? m.group(1) : props.getProperty("user");
        password = m.group(1) != null && !m.group(1).isEmpty() ? m.group(2) : props.getProperty("password");
        // H2 closes a database with its last connection and by default compacts the file then; that compaction
        // (H2 2.3.232, under -ea) can fail an assertion midway and lose the changes of the next session.
        String h2Url = "jdbc:h2:tcp://" + host + ":" + (port == null ? "1521" : port) + "/"
                + service.toLowerCase(Locale.ROOT) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;MAX_COMPACT_TIME=0";
        Properties h2Props = new Properties();
        h2Props.setProperty("user", user == null ? "" : user);
        h2Props.setProperty("password", password == null ? "" : password);
        Connection h2;
        try {
            h2 = org.h2.Driver.load().connect(h2Url, h2Props);
        } catch (SQLException e) {
            throw translate(e);
        }
        try {
            Dictionary.prepare(h2, h2Url);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        return OracleProxy.connection(h2, url);
    }

    private static String descriptorValue(String descriptor, String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    /** The Oracle error codes callers test for at logon. */
    private static SQLException translate(SQLException e) {
        switch (e.getErrorCode()) {
        case org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD:
            return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017, e);
        case org.h2.api.ErrorCode.CONNECTION_BROKEN_1:
            return new SQLException("IO Error: The Network Adapter could not establish the connection ("
                    + e.getMessage() + ")", "08006", 17002, e);
        default:
            return e;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * Fixed at 1.0, unlike the Oracle driver, which reports its own release number.
     */
    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
