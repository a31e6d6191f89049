/*
 * Turns a stored connection's properties into a JDBC connection: the URL is resolved first, the
 * stored user, password and role are mapped to driver property names, and the connection is made
 * through DriverManager or through a driver instance loaded for a named driver class. The other
 * methods tell callers which properties are allowed, which are passwords, which are encrypted and
 * saved, and when a password must be asked for.
 */
package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.jdbc.configurators.BasicConfiguration;

/**
 * Connects a stored connection through JDBC: the URL is {@code customUrl}, else built from hostname, port and
 * sid or serviceName; user, password and role ({@code internal_logon}) go to the driver.
 */
public abstract class AbstractConnectionCreator implements ConnectionCreator {

    /**
     * Property naming the JDBC driver class; when it is empty, the drivers registered with
     * DriverManager are used instead.
     */
    private static final String DRIVER = DatabaseProvider.DRIVER_CLASS_REFTYPE;
    private static final String INTERNAL_LOGON = "internal_logon"; //$NON-NLS-1$

    protected AbstractConnectionCreator() {
    }

    @Override
    public Connection getConnection(Properties props) throws SQLException {
        String url = getConnectionURL(props);
        Properties jdbc = getJDBCProperties(props);
        String driverClass = props.getProperty(DRIVER);
        if (!ModelUtil.hasLength(driverClass)) {
            return DriverManager.getConnection(url, jdbc);
        }
        // A Driver returns null from connect when the URL is not its kind; that becomes an
        // SQLException with SQLState 08001 rather than a null connection.
        Connection conn = loadDriver(driverClass).connect(url, jdbc);
        if (conn == null) {
            throw new SQLException(driverClass + " does not accept " + url, "08001");
        }
        return conn;
    }

    @Override
    public String getConnectionURL(Properties props) throws SQLException {
        String url = props.getProperty(CUSTOM_URL_CLASS_REFTYPE);
        // An empty custom URL counts as absent, so a blank customUrl falls back to the URL built
        // from the host fields.
        return ModelUtil.hasLength(url) ? url : BasicConfiguration.builder(props).build().url();
    }

    @Override
    public Properties getJDBCProperties(Properties props) throws SQLException {
        Properties jdbc = new Properties();
        // Only non-empty values are copied, so an empty user or password is not sent to the driver
        // at all.
        copy(props, USERNAME_CLASS_REFTYPE, jdbc, "user"); //$NON-NLS-1$
        copy(props, PASSWORD_CLASS_REFTYPE, jdbc, "password"); //$NON-NLS-1$
        copy(props, ROLE_CLASS_REFTYPE, jdbc, INTERNAL_LOGON);
        return jdbc;
    }

    private static void copy(Properties from, String key, Properties to, String jdbcKey) {
        String value = from.getProperty(key);
        if (ModelUtil.hasLength(value)) {
            to.setProperty(jdbcKey, value);
        }
    }

    @Override
    public String getDriverClassName(Properties props) throws SQLException {
        String driverClass = props.getProperty(DRIVER);
        // Without a named driver, the class is the one DriverManager picks for the resolved URL,
        // which throws SQLException when no registered driver accepts it.
        return ModelUtil.hasLength(driverClass) ? driverClass
                : DriverManager.getDriver(getConnectionURL(props)).getClass().getName();
    }

    @Override
    public boolean shouldEncrypt(String propName) {
        return isPassword(propName);
    }

    @Override
    public boolean isPassword(String propName) {
        return PASSWORD_CLASS_REFTYPE.equals(propName);
    }

    /**
     * Everything is saved except a password whose connection does not have {@code SavePassword=true}.
     */
    @Override
    public boolean shouldSave(String propName, DatabaseProvider db) {
        // Example: with SavePassword=true the password is saved; with it missing, parseBoolean
        // gives false, so the password alone is dropped.
        return !isPassword(propName) || Boolean.parseBoolean(db.getProperty(DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE));
    }

    @Override
    public boolean shouldPromptForPassword(Properties props) {
        // A password that is present but empty counts as given; only a null password next to a
        // user name asks.
        return ModelUtil.hasLength(props.getProperty(USERNAME_CLASS_REFTYPE))
                && props.getProperty(PASSWORD_CLASS_REFTYPE) == null;
    }

    @Override
    public Collection<String> listAllowedProperties() {
        return Collections.unmodifiableList(Arrays.asList(SUBTYPE_CLASS_REFTYPE, DRIVER, CUSTOM_URL_CLASS_REFTYPE,
                HOSTNAME_CLASS_REFTYPE, PORT_CLASS_REFTYPE, SID_CLASS_REFTYPE, SERVICENAME_CLASS_REFTYPE,
                USERNAME_CLASS_REFTYPE, PASSWORD_CLASS_REFTYPE, ROLE_CLASS_REFTYPE,
                DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE));
    }

    /**
     * None by itself: either customUrl or hostname with sid or serviceName.
     */
    @Override
    public Collection<String> listRequiredProperties() {
        return Collections.emptyList();
    }

    @Override
    public Collection<JDBCParameterInfo> listJDBCParameterInfos(Properties props) throws SQLException {
        String url = getConnectionURL(props);
        String driverClass = props.getProperty(DRIVER);
        Driver driver = ModelUtil.hasLength(driverClass) ? loadDriver(driverClass) : DriverManager.getDriver(url);
        List<JDBCParameterInfo> infos = new ArrayList<>();
        for (java.sql.DriverPropertyInfo info : driver.getPropertyInfo(url, getJDBCProperties(props))) {
            infos.add(new JDBCParameterInfo(info));
        }
        return infos;
    }

    private Driver loadDriver(String driverClass) throws SQLException {
        // A null loader from DatabaseProvider means no loader holds the class, reported as
        // SQLState 08001.
        ClassLoader cl = DatabaseProvider.getClassLoader(driverClass, getClass().getClassLoader());
        if (cl == null) {
            throw new SQLException("No driver class " + driverClass, "08001");
        }
        try {
            // Class.forName with initialize true runs the driver's static initializer; a class
            // that is not a Driver fails as ClassCastException, also reported as 08001.
            return (Driver) Class.forName(driverClass, true, cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SQLException("Driver " + driverClass + " can't be created", "08001", e);
        }
    }
}
