package oracle.dbtools.installer;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The texts of the installer, in {@code InstallerMessages.properties} beside
 * this class.
 */
public final class InstallerMessages {
    private InstallerMessages() {
    }

    /**
     * @return the text of the key, formatted with the arguments
     */
    public static String format(String key, Object... args) {
        // A new message is made on each call and formatted with the arguments when turned into
        // text.
        return new TranslatableMessage(InstallerMessages.class, key, "", args).toString();
    }
}
