package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Collects the settings of a JDBC data source, which {@link DataSourceConfigurator}s fill in, and builds it.
 *
 * @param <T> the type of data source built
 */
public interface DataSourceBuilder<T> {

    /**
     * @return the service alias (TNS name) the data source is for, or null
     */
    String serviceAlias();

    /**
     * Every setter returns the builder so calls chain. Configurators may read the alias back
     * through serviceAlias().
     */
    DataSourceBuilder<T> serviceAlias(String serviceAlias);

    DataSourceBuilder<T> url(String url);

    DataSourceBuilder<T> user(String user);

    DataSourceBuilder<T> password(String password);

    /**
     * Adds the specified connection properties to those already set.
     */
    DataSourceBuilder<T> connectionProperties(Properties connectionProperties);

    DataSourceBuilder<T> sslContext(SSLContext sslContext);

    DataSourceBuilder<T> fastConnectionFailover(Boolean enabled);

    DataSourceBuilder<T> hostnameResolver(HostnameResolver hostnameResolver);

    DataSourceBuilder<T> onsConfiguration(String onsConfig);

    /**
     * @return a new data source with the settings of this builder
     */
    T build() throws SQLException;
}
