package oracle.dbtools.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * The dbtools.properties file of a wallet archive: {@code serviceAlias}, the service to connect to when none is given,
 * and {@code httpsProxy}, the URI (e.g. {@code http://proxy:80}) of an HTTPS proxy to reach the service through.
 */
public final class DatabaseToolsProperties {

    private static final String SERVICE_ALIAS = "serviceAlias";
    private static final String HTTPS_PROXY = "httpsProxy";
    private static final DatabaseToolsProperties EMPTY = new DatabaseToolsProperties(new Properties());

    public static DatabaseToolsProperties empty() {
        return EMPTY;
    }

    public static DatabaseToolsProperties read(InputStream content) throws IOException {
        final Properties properties = new Properties();
        properties.load(content);
        return new DatabaseToolsProperties(properties);
    }

    private final Properties properties;

    private DatabaseToolsProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public String serviceAlias() {
        return properties.getProperty(SERVICE_ALIAS);
    }

    public URI httpsProxy() {
        final String proxy = properties.getProperty(HTTPS_PROXY);
        return proxy == null ? null : URI.create(proxy);
    }
}
