package oracle.dbtools.installer.utils;

import java.util.Map;

/**
 * Helpers shared by the install steps.
 */
public final class InstallUtils {

    /**
     * The key that marks settings gathered interactively (the interactive option's name).
     */
    public static final String INTERACTIVE = "interactive";

    private InstallUtils() {
    }

    /**
     * @return true if the install settings were gathered by prompting the user, who may then be asked again
     */
    public static boolean isInteractiveMode(Map<String, String> settings) {
        // A missing key, or any value other than "true" in any case, counts as non-interactive.
        // For example, "TRUE" is interactive.
        return Boolean.parseBoolean(settings.get(INTERACTIVE));
    }
}
