package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Enumeration;
import java.util.MissingResourceException;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * The help topics of the script runner (topic key, e.g. SETARGUMENT, to help text).
 */
public final class HelpMessages extends MessagesBase {

    /**
     * Created on class load. The bundle is named after this class and loaded through its class
     * loader.
     */
    private static final HelpMessages INSTANCE = new HelpMessages();

    private HelpMessages() {
        super(HelpMessages.class.getName(), HelpMessages.class.getClassLoader());
    }

    /**
     * @return the topic keys
     */
    public static Enumeration<String> getKeys() {
        return INSTANCE.getResourceBundle().getKeys();
    }

    /**
     * @return the help text of the topic, or {@code !topic!} when there is none
     */
    public static String getString(String key) {
        try {
            return INSTANCE.getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            // The !key! form marks a missing topic, so callers can test for it.
            return "!" + key + "!";
        }
    }
}
