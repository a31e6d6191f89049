package oracle.dbtools.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * The auto-login wallet (cwallet.sso) of a wallet archive, read as a PKCS#12 key store opened with an empty password
 * (auto-login: no password is asked). Its private keys and certificates give the SSL context of the connection; its
 * secret entries are the stored secrets, {@code <service alias>.user} and {@code <service alias>.password} being the
 * credentials of a service.
 */
public final class AutoLoginWallet implements DataSourceConfigurator {

    /**
     * A builder of wallets merged from others.
     */
    public static final class Builder {
        private final KeyStore keyStore;

        private Builder(AutoLoginWallet wallet) throws IOException {
            keyStore = newKeyStore();
            merge(wallet);
        }

        /**
         * Adds the entries of the specified wallet that this builder does not hold yet.
         */
        public Builder merge(AutoLoginWallet wallet) throws IOException {
            try {
                for (String alias : Collections.list(wallet.keyStore.aliases())) {
                    if (!keyStore.containsAlias(alias)) {
                        final boolean cert = wallet.keyStore.isCertificateEntry(alias);
                        keyStore.setEntry(alias, wallet.keyStore.getEntry(alias, cert ? null : protection()), cert ? null : protection());
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            return this;
        }

        public AutoLoginWallet build() throws IOException {
            return new AutoLoginWallet(keyStore);
        }
    }

    private static final char[] NO_PASSWORD = new char[0];
    private static final String USER = ".user";
    private static final String PASSWORD = ".password";

    public static AutoLoginWallet empty() {
        try {
            return new AutoLoginWallet(newKeyStore());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the auto-login wallet from the specified cwallet.sso content.
     */
    public static AutoLoginWallet read(InputStream content) throws IOException {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(content, NO_PASSWORD);
            return new AutoLoginWallet(keyStore);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore newKeyStore() throws IOException {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, NO_PASSWORD);
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore.ProtectionParameter protection() {
        return new KeyStore.PasswordProtection(NO_PASSWORD);
    }

    private final KeyStore keyStore;
    private final Map<String, String> secrets;
    private final boolean pki;

    private AutoLoginWallet(KeyStore keyStore) throws IOException {
        this.keyStore = keyStore;
        final Map<String, String> secrets = new TreeMap<>();
        boolean pki = false;
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isCertificateEntry(alias)) {
                    pki = true;
                } else {
                    final Key key = keyStore.getKey(alias, NO_PASSWORD);
                    if (key instanceof SecretKey) {
                        secrets.put(alias.toLowerCase(Locale.ROOT), new String(key.getEncoded(), StandardCharsets.UTF_8));
                    } else {
                        pki = true;
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.secrets = Collections.unmodifiableMap(secrets);
        this.pki = pki;
    }

    /**
     * @return a builder holding the entries of this wallet
     */
    public Builder modify() throws IOException {
        return new Builder(this);
    }

    /**
     * @return the secrets of this wallet by alias
     */
    public Map<String, String> secrets() {
        return secrets;
    }

    /**
     * @return the credentials stored for the specified service alias, or null
     */
    public ServiceCredentials credentials(String serviceAlias) {
        final String alias = serviceAlias.toLowerCase(Locale.ROOT);
        final String user = secrets.get(alias + USER);
        return user == null ? null : new ServiceCredentials(user, secrets.get(alias + PASSWORD));
    }

    /**
     * Sets the SSL context made of this wallet's keys and certificates, if it holds any.
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        if (!pki) {
            return;
        }
        try {
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, NO_PASSWORD);
            final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            dataSourceBuilder.sslContext(sslContext);
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }
}
