package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * A text that can be shown in the user's language.
 */
public interface Translatable {
    /**
     * @param locale the language wanted
     * @return the text in that language, or in the default one
     */
    String toString(Locale locale);
}
