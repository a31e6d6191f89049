/*
 * from wraps the key, an empty string and the arguments in a TranslatableMessage bound to this
 * class; getString and format return its toString.
 */
package oracle.dbtools.installer.config;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Messages shown while the installer sets up its database connection.
 */
public final class SetupMessages {

    private SetupMessages() {
    }

    public static String getString(String key) {
        return from(key).toString();
    }

    public static String format(String key, Object... args) {
        return from(key, args).toString();
    }

    public static Translatable from(String key, Object... args) {
        return new TranslatableMessage(SetupMessages.class, key, "", args);
    }
}
