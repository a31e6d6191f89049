/*
 * Strategy for one database subtype. It turns a property set into a URL, a driver class name, JDBC
 * properties and a live Connection. It also classifies property names so callers know which ones
 * to encrypt, save, treat as paths or prompt for.
 */
package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

import oracle.dbtools.connections.ConnectionConstants;

public interface ConnectionCreator extends ConnectionConstants {
  Connection getConnection(final Properties props) throws SQLException;

  String getConnectionURL(final Properties props) throws SQLException;

  Properties getJDBCProperties(final Properties props) throws SQLException;

  String getDriverClassName(final Properties props) throws SQLException;

  boolean shouldEncrypt(final String propName);

  boolean isPassword(final String propName);

  boolean shouldSave(final String propName, final DatabaseProvider db);

  boolean shouldPromptForPassword(final Properties props);

  Collection<String> listAllowedProperties();

  Collection<String> listRequiredProperties();

  Collection<JDBCParameterInfo> listJDBCParameterInfos(final Properties props)
      throws SQLException;

  /**
   * Defaults to no path-valued properties, so callers skip URI handling unless an implementation
   * overrides this.
   */
  default boolean isPath(final String propName) { return false; }
}
