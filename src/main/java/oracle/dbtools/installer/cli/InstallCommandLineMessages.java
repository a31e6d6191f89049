package oracle.dbtools.installer.cli;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The texts of the installer command line, in
 * {@code InstallCommandLineMessages.properties} beside this class.
 */
public final class InstallCommandLineMessages {
    private InstallCommandLineMessages() {
    }

    /**
     * @return the text of the key, formatted with the arguments when shown
     */
    public static Translatable from(String key, Object... args) {
        return new TranslatableMessage(InstallCommandLineMessages.class, key, "", args);
    }

    /**
     * @return the text of the key, formatted with the arguments
     */
    public static String format(String key, Object... args) {
        // format and getString render the text at once, while from keeps a message that is
        // rendered when shown.
        return from(key, args).toString();
    }

    /**
     * @return the text of the key
     */
    public static String getString(String key) {
        return from(key).toString();
    }

    /**
     * @return the text of the key
     */
    public static String get(String key) {
        // Same as getString.
        return getString(key);
    }
}
