/*
 * Stand-in for the JSON library's reader (oracle.dbtools.parser.json.Interpreter): JSON text to a NamedValue
 * tree, by recursive descent over the JSON tokens.
 */
package oracle.dbtools.parser.json;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;

public class Interpreter {
    private List<LexerToken> src;
    /** the token position reached (where the text stops being JSON after a failure) */
    int pos;

    /** @throws IllegalArgumentException when the text is not JSON */
    public NamedValue eval(String json) {
        return eval(LexerToken.parse(json, false, LexerToken.JSON));
    }

    NamedValue eval(List<LexerToken> tokens) {
        src = tokens;
        pos = 0;
        NamedValue ret = value(null);
        if (pos != src.size())
            throw error("end of text");
        return ret;
    }

    private IllegalArgumentException error(String expected) {
        String at = pos < src.size() ? "'" + src.get(pos).content + "' at offset " + src.get(pos).begin : "end of text";
        pos = Math.min(pos, src.size());
        return new IllegalArgumentException("JSON: " + expected + " expected, found " + at);
    }

    private String next() {
        if (pos >= src.size())
            throw error("value");
        return src.get(pos++).content;
    }

    private NamedValue value(String name) {
        NamedValue ret = new NamedValue(name);
        String t = next();
        if ("{".equals(t) || "[".equals(t)) {
            ret.array = "[".equals(t);
            ret.composite = new ArrayList<>();
            String close = ret.array ? "]" : "}";
            if (pos < src.size() && close.equals(src.get(pos).content)) {
                pos++;
                return ret;
            }
            while (true) {
                String key = null;
                if (!ret.array) {
                    key = next();
                    if (!key.startsWith("\"") || !":".equals(next())) {
                        pos--;
                        throw error("\"name\":");
                    }
                }
                ret.composite.add(value(key));
                String sep = next();
                if (close.equals(sep))
                    return ret;
                if (!",".equals(sep)) {
                    pos--;
                    throw error("',' or '" + close + "'");
                }
            }
        }
        if ("-".equals(t))
            t = t + next();
        char c = t.charAt(t.length() - 1);
        if (!(t.startsWith("\"") && t.length() > 1 && t.endsWith("\"") || Character.isDigit(c) || "true".equals(t)
                || "false".equals(t) || "null".equals(t))) {
            pos--;
            throw error("value");
        }
        ret.atomic = t;
        return ret;
    }
}
