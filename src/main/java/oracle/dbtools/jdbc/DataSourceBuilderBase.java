/*
 * The setters store each value and return this for chaining. build creates the data source through
 * the subclass, hands it every collected value except the resolver and the service alias, and then
 * applies the resolver. The service alias is only stored, to be read back through serviceAlias().
 */
package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Holds the settings of a {@link DataSourceBuilder}; subclasses create the data source and apply the settings to it.
 *
 * @param <T> the type of data source built
 */
public abstract class DataSourceBuilderBase<T> implements DataSourceBuilder<T> {

    /**
     * Stored for callers of serviceAlias(); build does not pass it to configure.
     */
    private String serviceAlias;
    private String url;
    private String user;
    private String password;
    private Properties connectionProperties;
    private SSLContext sslContext;
    private Boolean fastConnectionFailover;
    private HostnameResolver hostnameResolver;
    private String onsConfiguration;

    public DataSourceBuilderBase() {
    }

    /**
     * @return a new, unconfigured data source
     */
    protected abstract T createDataSource() throws SQLException;

    /**
     * Applies the settings to the data source.
     */
    protected abstract void configure(T ds, String url, String user, String password, Properties connectionProperties,
                                      SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) throws SQLException;

    /**
     * Applies the host name resolver to the data source; by default it is not used.
     */
    protected void configureHostNameResolver(T ds, HostnameResolver hostnameResolver) {
    }

    @Override
    public T build() throws SQLException {
        // The steps run in order: create, configure, then the resolver, so the resolver is applied
        // to an already configured data source.
        final T ds = createDataSource();
        configure(ds, url, user, password, connectionProperties, sslContext, fastConnectionFailover, onsConfiguration);
        configureHostNameResolver(ds, hostnameResolver);
        return ds;
    }

    @Override
    public String serviceAlias() {
        return serviceAlias;
    }

    @Override
    public DataSourceBuilderBase<T> serviceAlias(String serviceAlias) {
        this.serviceAlias = serviceAlias;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> user(String user) {
        this.user = user;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> password(String password) {
        this.password = password;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> connectionProperties(Properties connectionProperties) {
        // A null argument is ignored and keeps what was merged before. Otherwise the entries are
        // added to the builder's own Properties, with later keys replacing earlier ones. For
        // example, {a=1} and then {a=2, b=3} leave {a=2, b=3}.
        if (connectionProperties != null) {
            if (this.connectionProperties == null) {
                this.connectionProperties = new Properties();
            }
            this.connectionProperties.putAll(connectionProperties);
        }
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> sslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> fastConnectionFailover(Boolean enabled) {
        // The value is kept as given, null included, and handed to configure unchanged.
        this.fastConnectionFailover = enabled;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> hostnameResolver(HostnameResolver hostnameResolver) {
        this.hostnameResolver = hostnameResolver;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> onsConfiguration(String onsConfig) {
        this.onsConfiguration = onsConfig;
        return this;
    }
}
