package oracle.dbtools.jdbc.tns;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * One entry of a tnsnames.ora file: the connect descriptor a service alias stands for.
 */
public final class TNSEntry implements DataSourceConfigurator {

    /**
     * A builder of TNS entries.
     */
    public static final class Builder {
        private final String connectDescriptor;

        private Builder(String connectDescriptor) {
            this.connectDescriptor = connectDescriptor;
        }

        public TNSEntry build() {
            return new TNSEntry(connectDescriptor);
        }
    }

    private static final String THIN_PREFIX = "jdbc:oracle:thin:@";
    /**
     * Matches each "(ADDRESS=" in any case and with any spacing, so the proxy is added to every
     * address of a multi-address descriptor.
     */
    private static final Pattern ADDRESS = Pattern.compile("\\(\\s*ADDRESS\\s*=", Pattern.CASE_INSENSITIVE);

    /**
     * Returns a builder of the TNS entry for the specified connect descriptor,
     * e.g. {@code (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s)))}.
     */
    public static Builder builder(String connectDescriptor) {
        return new Builder(connectDescriptor);
    }

    private final String connectDescriptor;

    private TNSEntry(String connectDescriptor) {
        this.connectDescriptor = connectDescriptor;
    }

    /**
     * Returns this entry with every address reached through the specified HTTPS proxy.
     */
    public TNSEntry withHttpsProxy(URI httpsProxy) {
        // A URI without a port gives -1, so only HTTPS_PROXY is added. For example, a proxy on
        // host p and port 8080 gives "(HTTPS_PROXY=p)(HTTPS_PROXY_PORT=8080)".
        final String proxy = "(HTTPS_PROXY=" + httpsProxy.getHost() + ")"
                + (httpsProxy.getPort() < 0 ? "" : "(HTTPS_PROXY_PORT=" + httpsProxy.getPort() + ")");
        // $0 keeps the matched text, and the proxy goes right after it. quoteReplacement stops '$'
        // or '\' in the proxy text from being read as group references.
        return new TNSEntry(ADDRESS.matcher(connectDescriptor).replaceAll("$0" + Matcher.quoteReplacement(proxy)));
    }

    /**
     * Sets the data source URL to this entry's connect descriptor.
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) {
        // The descriptor is used whole as a thin URL, e.g. "jdbc:oracle:thin:@(DESCRIPTION=...)".
        dataSourceBuilder.url(THIN_PREFIX + connectDescriptor);
    }
}
