package oracle.dbtools.cmdline;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The texts of the command-line framework, in
 * {@code CommandLineMessages.properties} beside this class.
 */
public final class CommandLineMessages {
    private CommandLineMessages() {
    }

    public static Translatable from(String key, Object... args) {
        // With an empty default text, a key missing from the bundle shows the key itself.
        return new TranslatableMessage(CommandLineMessages.class, key, "", args);
    }

    public static String format(String key, Object... args) {
        // Formats in the default locale.
        return from(key, args).toString();
    }
}
