/*
 * Reads adapter messages from the resource bundle named after this class, loaded once when the
 * class initializes.
 */
package oracle.dbtools.connections.db;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the database connection adapters.
 */
public final class DBAdapterBundle {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(DBAdapterBundle.class.getName());

    private DBAdapterBundle() {
    }

    public static String get(String key) {
        // An unknown key throws MissingResourceException.
        return BUNDLE.getString(key);
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }
}
