/*
 * Stand-in for the JSON library's helpers (oracle.dbtools.parser.json.Util): string escaping and
 * unescaping, and objects to JSON text.
 */
package oracle.dbtools.parser.json;

import java.util.Collection;

import oracle.dbtools.crest.util.string.StringUtilities;

public class Util {
    /** @return the text escaped for a JSON string (without the quotes) */
    public static String sugarcoatText(String text) {
        return text == null ? "null" : StringUtilities.encodeAttributeValueJSON(text);
    }

    /** @return the JSON string text unescaped, its surrounding quotes removed when present */
    public static String cleanText(String text) {
        if (text == null)
            return null;
        if (2 <= text.length() && text.startsWith("\"") && text.endsWith("\""))
            text = text.substring(1, text.length() - 1);
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                ret.append(c);
                continue;
            }
            char e = text.charAt(++i);
            switch (e) {
            case 'n': ret.append('\n'); break;
            case 'r': ret.append('\r'); break;
            case 't': ret.append('\t'); break;
            case 'b': ret.append('\b'); break;
            case 'f': ret.append('\f'); break;
            case 'u':
                ret.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
                break;
            default: ret.append(e);
            }
        }
        return ret.toString();
    }

    /**
     * @return JSON text of o: null for null, toJson() of a Jsonable, an array for arrays and collections, a String
     *         that is JSON already as it is, another String quoted, other values as written
     */
    public static String toJson(Object o) {
        if (o == null)
            return null;
        if (o instanceof Jsonable)
            return ((Jsonable) o).toJson();
        if (o instanceof Object[] || o instanceof Collection) {
            StringBuilder ret = new StringBuilder("[");
            for (Object e : o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (Collection<?>) o)
                ret.append(ret.length() == 1 ? "" : ",").append(e == null ? "null" : toJson(e));
            return ret.append("]").toString();
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.startsWith("{") || s.startsWith("[") || s.startsWith("\""))
                try {
                    new Interpreter().eval(s);
                    return s;
                } catch (IllegalArgumentException e) {
                    // not JSON: a plain string
                }
            return "\"" + sugarcoatText((String) o) + "\"";
        }
        return String.valueOf(o);
    }
}
