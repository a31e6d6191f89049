package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers.
 */
public final class Text {
    private Text() {
    }

    /**
     * @return the trimmed, non-empty values of a comma-separated text; none
     *         for null
     */
    public static List<String> commaDelimited(String text) {
        List<String> values = new ArrayList<>();
        if (text != null) {
            // split drops trailing empty parts but keeps leading and inner ones, which the check
            // below skips. Example: " a, ,b," gives [a, b].
            for (String value : text.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    /**
     * @return the text with the HTML special characters escaped; null stays
     *         null
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input, since escaping only makes the text longer.
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '&':
                escaped.append("&amp;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                // The numeric reference is used because &apos; is not defined in HTML 4.
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Escapes the HTML markup but keeps the characters Markdown gives a
     * meaning to ({@code > & " '}), so that quotes and links still render.
     */
    public static String escapeHtmlKeepMarkdown(String text) {
        // Example: "<b> & 'x'" becomes "&lt;b> & 'x'".
        return text == null ? null : text.replace("<", "&lt;");
    }
}
