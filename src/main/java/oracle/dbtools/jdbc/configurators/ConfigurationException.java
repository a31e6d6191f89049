package oracle.dbtools.jdbc.configurators;

import java.sql.SQLException;

/**
 * A connection's configuration is incomplete or inconsistent.
 */
public class ConfigurationException extends SQLException {

    /**
     * Extends SQLException so configuration errors pass through the same throws clauses as driver
     * errors.
     */
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
