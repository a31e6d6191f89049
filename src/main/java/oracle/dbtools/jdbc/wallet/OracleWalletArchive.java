package oracle.dbtools.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceBuilderBase;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.util.InputOutputStreams;
import oracle.dbtools.zip.ZipArchive;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * A representation of an Oracle wallet archive, that knows how to configure an Oracle JDBC data source.
 *
 */
public class OracleWalletArchive implements DataSourceConfigurator
{
    /**
     * A builder of Oracle wallet archive instances.
     */
    public static class Builder
    {
        private AutoLoginWallet wallet;
        private DatabaseToolsProperties databaseToolsProperties;
        private TNSNames tnsNames;

        private Builder()
        {
            // Passing null to each setter stores that part's empty value, so a fresh builder has
            // no null fields.
            autoLoginWallet(null);
            databaseToolsProperties(null);
            tnsNames(null);
        }

        /**
         * Gets this Oracle wallet archive builder with the specified auto login wallet.
         */
        public Builder autoLoginWallet(AutoLoginWallet wallet)
        {
            // Null becomes the empty wallet, so merge and configure can call through every field
            // without null checks.
            this.wallet = wallet != null ? wallet : AutoLoginWallet.empty();
            return this;
        }

        /**
         * Gets this Oracle wallet archive builder with the specified database tools properties.
         */
        public Builder databaseToolsProperties(DatabaseToolsProperties databaseToolsProperties)
        {
            this.databaseToolsProperties = databaseToolsProperties != null ? databaseToolsProperties : DatabaseToolsProperties.empty();
            return this;
        }

        /**
         * Gets this Oracle wallet archive builder with the specified TNS names.
         */
        public Builder tnsNames(TNSNames tnsNames)
        {
            this.tnsNames = tnsNames != null ? tnsNames : TNSNames.empty();
            return this;
        }

        /**
         * Merge the specified Oracle wallet archive into this builder.
         * The wallets are merged; the database tools properties and TNS names of the overrides
         * are used only where this builder has none.
         * @throws IOException if an I/O error occurs merging the Oracle wallet archive.
         */
        public Builder merge(OracleWalletArchive overrides) throws IOException
        {
            if(overrides != null)
            {
                // Wallets are combined through AutoLoginWallet's own merge, which decides
                // precedence between entries.
                autoLoginWallet(wallet.modify()
                                      .merge(overrides.wallet)
                                      .build());
                // Properties and TNS names are replaced whole, never combined. The overrides'
                // value is used only when this builder's value is empty.
                databaseToolsProperties(databaseToolsProperties.isEmpty() ? overrides.databaseToolsProperties : databaseToolsProperties);
                tnsNames(tnsNames.isEmpty() ? overrides.tnsNames : tnsNames);
            }
            return this;
        }

        /**
         * Build an immutable Oracle wallet archive.
         */
        public OracleWalletArchive build()
        {
            return new OracleWalletArchive(wallet, databaseToolsProperties, tnsNames);
        }
    }

    /**
     * Returns a new builder for Oracle wallet archives.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Returns a new builder for Oracle wallet archives read from the specified archive.
     * @throws IOException if an I/O error occurs reading the archive.
     */
    public static Builder builder(InputStream content) throws IOException
    {
        final Builder b = new Builder();

        final ZipArchive archive = ZipArchive.from(content);
        try(ZipInputStream zip = archive.toZipInputStream())
        {
            for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                // Readers are handed STREAMS.uncloseable(zip) rather than zip, so the shared
                // stream stays open for the following entries even if a reader closes what it is
                // given.
                final InputStream entryContent = STREAMS.uncloseable(zip);
                final String name = entry.getName();
                // Names match ignoring case and only as whole entry names, so "sub/tnsnames.ora"
                // matches nothing and is skipped. If a file occurs twice, the later entry replaces
                // the earlier one.
                if(AUTO_LOGIN_WALLET.equalsIgnoreCase(name))
                    b.autoLoginWallet(AutoLoginWallet.read(entryContent));
                else if(DBTOOLS_PROPERTIES.equalsIgnoreCase(name))
                    b.databaseToolsProperties(DatabaseToolsProperties.read(entryContent));
                else if(TNSNAMES_ORA.equalsIgnoreCase(name))
                    b.tnsNames(TNSNames.read(entryContent));
                else
                    STREAMS.copy(entryContent, STREAMS.nullOutputStream());
            }
        }
        return b;
    }

    /**
     * EMPTY is initialised before STREAMS. This works only because the no-argument builder and
     * build() never touch STREAMS.
     */
    private static final OracleWalletArchive EMPTY = builder().build();

    /**
     * The name of the auto-login wallet file (i.e. cwallet.sso).
     */
    public static final String AUTO_LOGIN_WALLET = "cwallet.sso";

    /**
     * The name of the database tools properties file (i.e. dbtools.properties).
     */
    public static final String DBTOOLS_PROPERTIES = "dbtools.properties";

    /**
     * The name of the tnsnames file (i.e. tnsnames.ora).
     */
    public static final String TNSNAMES_ORA = "tnsnames.ora";

    private static final InputOutputStreams STREAMS = InputOutputStreams.instance();

    /**
     * Returns the Oracle wallet archive read from the specified archive.
     * @throws IOException if an I/O error occurs reading the Oracle wallet archive.
     */
    public static OracleWalletArchive read(InputStream content) throws IOException
    {
        return builder(content).build();
    }

    private final AutoLoginWallet wallet;
    private final DatabaseToolsProperties databaseToolsProperties;
    private final TNSNames tnsNames;

    /**
     * Fields are stored as given. Only the builder guarantees they are non-null.
     */
    OracleWalletArchive(AutoLoginWallet wallet, DatabaseToolsProperties databaseToolsProperties, TNSNames tnsNames)
    {
        this.wallet  = wallet;
        this.databaseToolsProperties = databaseToolsProperties;
        this.tnsNames = tnsNames;
    }

    /**
     * Configures the specified data source builder using the tnsnames, cwallet.sso, and database tools properties files.
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException
    {
        // An alias already set on the data source builder wins over the one in dbtools.properties.
        // With neither, only the wallet-level configuration below is applied.
        final String serviceAlias = dataSourceBuilder.serviceAlias() != null ? dataSourceBuilder.serviceAlias() : databaseToolsProperties.serviceAlias();
        if(serviceAlias != null)
        {
            final ServiceCredentials credentials = wallet.credentials(serviceAlias);
            // Credentials and the TNS entry are each applied only if the alias is found. An alias
            // missing from either is skipped without error.
            if(credentials != null)
                credentials.configure(dataSourceBuilder);
            final TNSEntry tnsEntry = tnsNames.getTNSEntry(serviceAlias);
            if(tnsEntry != null)
            {
                final URI httpsProxy = databaseToolsProperties.httpsProxy();
                if(httpsProxy == null)
                    tnsEntry.configure(dataSourceBuilder);
                else
                    tnsEntry.withHttpsProxy(httpsProxy).configure(dataSourceBuilder);
            }
            // The chosen alias is written back, so a builder that had none ends up with the alias
            // from the properties.
            dataSourceBuilder.serviceAlias(serviceAlias);
        }
        // Runs whether or not an alias was found.
        wallet.configure(dataSourceBuilder);
    }

    /**
     * Returns the empty Oracle wallet archive.
     */
    public static OracleWalletArchive empty()
    {
        return EMPTY;
    }

    /**
     * Gets this Oracle wallet archive's auto-login wallet.
     */
    public final AutoLoginWallet getAutoLoginWallet()
    {
        return wallet;
    }

    /**
     * Gets this Oracle wallet archive's database tools properties.
     */
    public final DatabaseToolsProperties getDatabaseToolsProperties()
    {
        return databaseToolsProperties;
    }

    /**
     * Gets this Oracle wallet archive's tns entries.
     */
    public final TNSNames getTNSNames()
    {
        return tnsNames;
    }

    /**
     * Tests if this Oracle wallet archive is configurable.
     * @throws IOException if an I/O error occurs reading the Oracle wallet archive.
     */
    public boolean isConfigurable() throws SQLException, IOException
    {
        // Any non-empty part is enough to count as configurable, without running configure.
        if(!getAutoLoginWallet().secrets().isEmpty() || !getDatabaseToolsProperties().isEmpty() || !getTNSNames().isEmpty())
            return true;

        // Without secrets, properties or TNS names, configurable only if configuring yields an SSL context
        final ValidatingDataSourceBuilder b = new ValidatingDataSourceBuilder();
        // The validating builder only records the SSL context. It can never produce a data source,
        // because createDataSource throws.
        configure(b);
        return b.sslContext != null;
    }

    /**
     * Gets this Oracle wallet archive's configuration builder.
     */
    public Builder modify()
    {
        final Builder b = builder();
        b.autoLoginWallet(wallet);
        b.databaseToolsProperties(databaseToolsProperties);
        b.tnsNames(tnsNames);
        return b;
    }

    /**
     * Gets this Oracle wallet archive configuration with the specified overrides.
     * @throws IOException if an I/O error occurs reading the TNS entries.
     */
    public OracleWalletArchive merge(OracleWalletArchive overrides) throws IOException
    {
        // The same instance or null returns this unchanged, without copying through a builder.
        if(this == overrides || overrides == null)
            return this;
        return modify().merge(overrides)
                       .build();
    }

    /**
     * Records the SSL context it receives, through either the setter or configure, so
     * isConfigurable can check whether configuring produced one.
     */
    private static final class ValidatingDataSourceBuilder extends DataSourceBuilderBase<OracleDataSource>
    {
        SSLContext sslContext;

        @Override
        public ValidatingDataSourceBuilder sslContext(SSLContext sslContext)
        {
            super.sslContext(sslContext);
            this.sslContext = sslContext;
            return this;
        }

        @Override
        protected void configure(OracleDataSource ds, String url, String user, String password, Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) throws SQLException
        {
            this.sslContext = sslContext;
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException
        {
            throw new UnsupportedOperationException();
        }
    }
}
