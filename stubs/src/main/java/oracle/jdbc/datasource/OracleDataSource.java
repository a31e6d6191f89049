/*
 * Stand-in for Oracle's JDBC DataSource type (oracle.jdbc.datasource.OracleDataSource), with the setters its
 * callers use. Implemented by oracle.jdbc.datasource.impl.OracleDataSource.
 */
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleHostnameResolver;

public interface OracleDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setSSLContext(SSLContext sslContext) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setHostnameResolver(OracleHostnameResolver resolver);
}
