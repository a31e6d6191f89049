/*
 * Builds Oracle driver data sources, either step by step through Builder or in one call from a map
 * of pool settings. dataSource(Map) picks one connection configurator by a fixed precedence,
 * applies it and then the user credentials to a fresh Builder, and builds the result. Builder
 * fills the driver's data source from the collected values and narrows each setter's return type
 * so chained calls stay on this Builder.
 */
package oracle.dbtools.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.connections.db.DBAdapterBundle;
import oracle.dbtools.jdbc.configurators.BasicConfiguration;
import oracle.dbtools.jdbc.configurators.ConfigurationException;
import oracle.dbtools.jdbc.configurators.SimpleCredentialsConfiguration;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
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
            // Creates the driver's concrete implementation class directly rather than going
            // through a factory.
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
                // Adapts the HostnameResolver to the driver's resolver through a method reference,
                // so lookups reach getAllByName.
                ds.setHostnameResolver(hostnameResolver::getAllByName);
            }
        }

        @Override
        public Builder connectionProperties(Properties connectionProperties) {
            // Each override calls the base setter and returns this Builder, so a chain keeps the
            // OracleDataSource-specific type.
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

    /*
     * The settings of a database pool (as the install command saves them) that dataSource(Map) reads.
     * The connection is the first of: a custom JDBC URL; a wallet zip with the service to use from it;
     * a TNS alias from the tnsnames.ora of a folder; host, port and service name or SID.
     */
    public static final String HOSTNAME = "db.hostname";
    public static final String PORT = "db.port";
    public static final String SERVICENAME = "db.servicename";
    public static final String SID = "db.sid";
    public static final String TNS_ALIAS = "db.tnsAliasName";
    public static final String TNS_DIRECTORY = "db.tnsDirectory";
    public static final String CUSTOM_URL = "db.customURL";
    public static final String WALLET_ZIP = "db.wallet.zip.path";
    public static final String WALLET_SERVICE = "db.wallet.zip.service";
    public static final String USERNAME = "db.username";
    public static final String PASSWORD = "db.password";

    /**
     * Builds the data source that the specified pool settings describe, logged in as their user.
     *
     * @param settings the pool settings, keyed by the constants of this class
     * @return the data source
     * @throws SQLException if the settings do not describe a connection
     * @throws IOException if the wallet or tnsnames.ora cannot be read
     */
    public static OracleDataSource dataSource(Map<String, String> settings) throws SQLException, IOException {
        // Connection details are configured first and the credentials last, so a user or password
        // set here is what the finished data source uses.
        final Builder builder = instance().builder();
        connection(settings).configure(builder);
        // Throws SQLException before anything is built if a user is given without a password.
        SimpleCredentialsConfiguration.builder()
                                      .user(settings.get(USERNAME))
                                      .password(settings.get(PASSWORD))
                                      .build()
                                      .configure(builder);
        return builder.build();
    }

    private static DataSourceConfigurator connection(Map<String, String> settings) throws SQLException, IOException {
        // First match wins: a custom URL ignores every other key, a wallet zip ignores the TNS and
        // host keys, and so on down.
        if (settings.get(CUSTOM_URL) != null) {
            return BasicConfiguration.builder().customURL(settings.get(CUSTOM_URL)).build();
        }
        if (settings.get(WALLET_ZIP) != null) {
            final OracleWalletArchive wallet;
            // The zip is read fully and closed here; the returned lambda holds only the parsed
            // wallet and applies the service alias before the wallet's own settings.
            try (InputStream in = Files.newInputStream(Paths.get(settings.get(WALLET_ZIP)))) {
                wallet = OracleWalletArchive.read(in);
            }
            return builder -> wallet.configure(builder.serviceAlias(settings.get(WALLET_SERVICE)));
        }
        if (settings.get(TNS_ALIAS) != null) {
            // Without a TNS directory the file is looked up in the working directory; a missing
            // file surfaces as an IOException from Files.newInputStream.
            final Path tnsnames = Paths.get(settings.getOrDefault(TNS_DIRECTORY, "."), OracleWalletArchive.TNSNAMES_ORA);
            final TNSEntry entry;
            try (InputStream in = Files.newInputStream(tnsnames)) {
                entry = TNSNames.read(in).getTNSEntry(settings.get(TNS_ALIAS));
            }
            // A readable file that lacks the alias is reported as a ConfigurationException naming
            // both the alias and the file path.
            if (entry == null) {
                throw new ConfigurationException(DBAdapterBundle.format("ERROR_TNS_ALIAS", settings.get(TNS_ALIAS), tnsnames));
            }
            return entry;
        }
        // If both SID and service name are given, the service name set second clears the SID; if
        // neither is given, build throws a ConfigurationException.
        final BasicConfiguration.Builder basic = BasicConfiguration.builder()
                                                                   .sid(settings.get(SID))
                                                                   .servicename(settings.get(SERVICENAME));
        // Host and port are passed on only when present, so the builder's localhost and 1521
        // defaults stay otherwise.
        if (settings.get(HOSTNAME) != null) {
            basic.hostname(settings.get(HOSTNAME));
        }
        if (settings.get(PORT) != null) {
            basic.port(settings.get(PORT));
        }
        return basic.build();
    }

    /**
     * Eagerly created and stateless; builder() returns a new Builder on each call.
     */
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
