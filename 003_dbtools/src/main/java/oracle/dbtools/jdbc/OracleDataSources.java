package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.jdbc.datasource.OracleDataSource;

public class OracleDataSources {

    public static class Builder extends DataSourceBuilderBase<OracleDataSource> {

        /**
         * Constructs a new {@link Builder} instance.
         */
        protected Builder() {
        }

        /**
         * Constructs a new {@link OracleDataSource}.
         *
         * @return the new {@link OracleDataSource}.
         */
        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            return new oracle.jdbc.datasource.impl.OracleDataSource();
        }

        @Override
        protected void configure(OracleDataSource ds, String url, String user, String password,
                                 Properties connectionProperties, SSLContext sslContext,
                                 Boolean fastConnectionFailover, String onsConfig) throws SQLException {

            if (url != null) {
                ds.setURL(url);
            }

            if (user != null) {
                ds.setUser(user);
            }

            if (password != null) {
                ds.setPassword(password);
            }

            if (sslContext != null) {
                ds.setSSLContext(sslContext);
            }

            if (connectionProperties != null) {
                ds.setConnectionProperties(connectionProperties);
            }
        }

        @Override
        protected void configureHostNameResolver(OracleDataSource ds, HostnameResolver hostnameResolver) {
            if (hostnameResolver != null) {
                ds.setHostnameResolver(hostnameResolver::getAllByName);
            }
        }

        @Override
        public Builder connectionProperties(Properties connectionProperties) {
            super.connectionProperties(connectionProperties);
            return this;
        }

        @Override
        public Builder fastConnectionFailover(Boolean enabled) {
            super.fastConnectionFailover(enabled);
            return this;
        }

        @Override
        public Builder hostnameResolver(HostnameResolver hostnameResolver) {
            super.hostnameResolver(hostnameResolver);
            return this;
        }

        @Override
        public Builder onsConfiguration(String onsConfig) {
            super.onsConfiguration(onsConfig);
            return this;
        }
        
        @Override
        public Builder password(String password) {
            super.password(password);
            return this;
        }
        
        @Override
        public Builder serviceAlias(String serviceAlias) {
        		super.serviceAlias(serviceAlias);
        		return this;
        }
        
        @Override
        public Builder sslContext(SSLContext sslContext) {
            super.sslContext(sslContext);
            return this;
        }
        
        @Override
        public Builder url(String url) {
            super.url(url);
            return this;
        }
        
        @Override
        public Builder user(String user) {
            super.user(user);
            return this;
        }

    }

    private static final OracleDataSources INSTANCE = new OracleDataSources();

    /**
     * @return the shared instance
     */
    public static OracleDataSources instance() {
        return INSTANCE;
    }

    private OracleDataSources() {
    }

    /**
     * Constructs a new {@link Builder}.
     *
     * @return the builder.
     */
    public Builder builder() throws SQLException {
        return new Builder();
    }
}
