package oracle.dbtools.crest.util.string;

/**
 * String helpers for writing JSON by hand.
 */
public final class StringUtilities {
    private StringUtilities() {
    }

    /**
     * @return the text escaped for use inside a JSON string literal (quotes, backslashes and control characters)
     */
    public static String encodeAttributeValueJSON(String value) {
        // Null yields an empty string, not "null", so callers can splice the result in without a
        // check.
        if (value == null) {
            return "";
        }
        // Eight spare chars leave room for a few escapes before the builder has to grow.
        final StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            default:
                // Other control chars below 0x20 get a four-digit hex escape, e.g. char 0x1F is
                // written as six characters ending in 001f.
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
