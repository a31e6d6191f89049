package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.util.Logger;

/**
 * A connection given by its URL, opened on first use.
 */
public class ConnectionDetails {

    private final String url;
    private Connection conn;

    public ConnectionDetails(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the URL's prefix that names its kind: {@code jdbc:<vendor>:<driver>} with the ':' that follows it
     *         (e.g. {@code jdbc:oracle:thin:}, {@code jdbc:oracle:orest}), or the scheme with its ':'
     *         (e.g. {@code https:}); null when the URL has no ':'
     */
    public String getType() {
        int colon = url.indexOf(':');
        if (colon < 0) {
            return null;
        }
        if (!url.startsWith("jdbc:")) { //$NON-NLS-1$
            return url.substring(0, colon + 1);
        }
        // The search starts at 5, just past "jdbc:", to find the colon that ends the vendor.
        int vendorEnd = url.indexOf(':', 5);
        if (vendorEnd < 0) {
            // "jdbc:foo" has no second colon and is returned whole.
            return url;
        }
        // The driver name runs to the next ':' or '@'. "jdbc:oracle:thin:@h" gives
        // "jdbc:oracle:thin:", and "jdbc:oracle:orest@h" gives "jdbc:oracle:orest".
        int end = vendorEnd + 1;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '@') {
            end++;
        }
        return (end < url.length() && url.charAt(end) == ':') ? url.substring(0, end + 1) : url.substring(0, end);
    }

    /**
     * @return the open connection, opened now if it is not yet; null when it can't be opened (logged; the next call
     *         tries again)
     */
    public synchronized Connection getConn() {
        // Synchronized, so two threads do not open two connections. Once set, the connection is
        // returned without being checked again.
        if (conn == null) {
            try {
                conn = DriverManager.getConnection(url);
            } catch (SQLException e) {
                Logger.warn(ConnectionDetails.class, e);
            }
        }
        return conn;
    }
}
