/*
 * Builds a wallet zip in memory and checks what it configures on a data source builder whose
 * product is a plain map. keytool makes an EC key pair, which is copied into a PKCS12 store with
 * an empty password, together with the user and password of the db_high alias stored as PBE secret
 * keys. The zip also carries tnsnames.ora and dbtools.properties, which name the alias and an
 * HTTPS proxy. The test then checks the resulting URL, the credentials and the SSL context.
 */
package oracle.dbtools.jdbc.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.jdbc.DataSourceBuilderBase;

/**
 * A wallet zip (cwallet.sso with a key pair and the credentials of a service, tnsnames.ora, dbtools.properties)
 * configures a data source: the service of dbtools.properties, its descriptor through the HTTPS proxy, the stored
 * credentials and the SSL context of the key store.
 */
class OracleWalletArchiveTest {
    @TempDir
    Path dir;

    /** Collects what the wallet sets. */
    static final class Settings extends DataSourceBuilderBase<Map<String, Object>> {
        @Override
        protected Map<String, Object> createDataSource() {
            // Each build gets a fresh map, so the values that configure records can be read back
            // by key.
            return new HashMap<>();
        }

        @Override
        protected void configure(Map<String, Object> ds, String url, String user, String password, Properties connectionProperties,
                                 SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) {
            // Only the URL, the credentials and the SSL context are recorded; the connection
            // properties and the failover settings are ignored.
            ds.put("url", url);
            ds.put("user", user);
            ds.put("password", password);
            ds.put("ssl", sslContext);
        }
    }

    @Test
    void walletConfiguresServiceCredentialsAndSsl() throws Exception {
        Path generated = dir.resolve("keys.p12");
        // Runs the JDK's own keytool from java.home. Merged stderr and an exit code of 0 show that
        // the key store was written.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "client", "-keyalg", "EC", "-dname", "CN=client", "-storetype", "PKCS12", "-keystore", generated.toString(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(generated)) {
            keys.load(in, "secret".toCharArray());
        }
        // Loading with a null stream creates an empty store; the empty password is also used to
        // store it, so the wallet opens without one.
        KeyStore sso = KeyStore.getInstance("PKCS12");
        sso.load(null, new char[0]);
        KeyStore.PasswordProtection none = new KeyStore.PasswordProtection(new char[0]);
        // The key entry is read with the keytool password and stored again under the empty
        // password.
        sso.setEntry("client", keys.getEntry("client", new KeyStore.PasswordProtection("secret".toCharArray())), none);
        SecretKeyFactory pbe = SecretKeyFactory.getInstance("PBE");
        // The credentials of alias db_high are stored as secret keys named alias.user and
        // alias.password.
        sso.setEntry("db_high.user", new KeyStore.SecretKeyEntry(pbe.generateSecret(new PBEKeySpec("admin".toCharArray()))), none);
        sso.setEntry("db_high.password", new KeyStore.SecretKeyEntry(pbe.generateSecret(new PBEKeySpec("pw".toCharArray()))), none);
        ByteArrayOutputStream cwallet = new ByteArrayOutputStream();
        sso.store(cwallet, new char[0]);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("cwallet.sso"));
            out.write(cwallet.toByteArray());
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            // db_low is on one line and in lower case, while DB_HIGH is spread over lines and in
            // upper case. The expected URL is DB_HIGH's descriptor with the blanks removed, so the
            // alias db_high matches it regardless of case.
            out.write(("db_low = (description=(address=(protocol=tcps)(port=1522)(host=low))(connect_data=(service_name=l)))\n"
                    + "DB_HIGH =\n  (description = (address = (protocol = tcps)(port = 1522)(host = high))\n"
                    + "    (connect_data = (service_name = h)))\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("dbtools.properties"));
            // Selects the service and routes the connection through this proxy URL.
            out.write("serviceAlias=db_high\nhttpsProxy=http://proxy:8080\n".getBytes(StandardCharsets.UTF_8));
        }

        Settings settings = new Settings();
        OracleWalletArchive.read(new ByteArrayInputStream(zip.toByteArray())).configure(settings);
        Map<String, Object> configured = settings.build();
        // The proxy's host and port are split out of the URL and placed first in the address,
        // ahead of the protocol, port and host from tnsnames.ora.
        assertEquals("jdbc:oracle:thin:@(description=(address=(HTTPS_PROXY=proxy)(HTTPS_PROXY_PORT=8080)(protocol=tcps)(port=1522)"
                + "(host=high))(connect_data=(service_name=h)))", configured.get("url"));
        assertEquals("admin", configured.get("user"));
        assertEquals("pw", configured.get("password"));
        assertNotNull(configured.get("ssl"));
        // The SSL context is built from the wallet's key entry; the test checks only that it
        // exists and speaks TLS.
        assertTrue(((SSLContext) configured.get("ssl")).getProtocol().startsWith("TLS"));
    }
}
