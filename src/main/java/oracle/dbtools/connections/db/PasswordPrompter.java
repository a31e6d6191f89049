package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Asks for the password of a connection whose password is not stored, and keeps it for the session.
 */
public interface PasswordPrompter {

    /** Keep the unsaved secrets of the provider for the session */
    void cache(DatabaseProvider provider);

    /**
     * Returns the connection made with the prompted password; it is used instead of the creator's
     * own connect.
     */
    Connection promptForPassword(DatabaseProvider provider) throws SQLException;

    /** Forget what was kept for the provider */
    void disconnect(DatabaseProvider provider);
}
