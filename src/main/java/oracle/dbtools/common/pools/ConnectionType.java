package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The kinds of database a connection may reach.
 */
public enum ConnectionType {
    ORACLE("oracle");

    private final String product;

    ConnectionType(String product) {
        this.product = product;
    }

    /**
     * @return true when the connection's database product name names this
     *         kind
     */
    public boolean matches(Connection conn) {
        try {
            // A substring test on the lower-cased product name, so any name containing "oracle"
            // matches.
            return conn.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains(product);
        } catch (SQLException e) {
            // Failing to read the metadata counts as no match rather than an error.
            return false;
        }
    }
}
