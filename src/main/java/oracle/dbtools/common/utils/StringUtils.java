package oracle.dbtools.common.utils;

/**
 * Text helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return the text without the single or double quotes around it, if it
     *         has a matching pair; null stays null
     */
    public static String unQuote(String text) {
        // At least two characters are needed, so that a lone quote is not taken as both ends: "'"
        // is returned unchanged.
        if (text != null && text.length() >= 2) {
            char first = text.charAt(0);
            if ((first == '\'' || first == '"') && text.charAt(text.length() - 1) == first) {
                // Only the outer pair is removed and inner quotes stay: 'a''b' gives a''b.
                // Mismatched ends such as 'a" are returned unchanged.
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }
}
