/*
 * Stand-in for Oracle Net's parameter file parser (oracle.net.jdbc.nl.NLParamParser): reads files such as
 * tnsnames.ora, "name[, name...] = value" entries whose value is a word or a parenthesised list, with # comments.
 * Values keep their text with the blanks around parentheses and '=' removed.
 */
package oracle.net.jdbc.nl;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class NLParamParser {

    private final Map<String, NVPair> entries = new LinkedHashMap<>();

    public NLParamParser(Reader in) throws NLException, IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            text.append(buf, 0, n);
        }
        String s = text.toString().replaceAll("(?m)#.*$", "");
        int i = 0;
        while (true) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i == s.length()) {
                break;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0 || s.substring(i, eq).contains("(")) {
                throw new NLException("Expected name = value at: " + s.substring(i, Math.min(s.length(), i + 40)));
            }
            String names = s.substring(i, eq);
            i = eq + 1;
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            int start = i;
            if (i < s.length() && s.charAt(i) == '(') {
                for (int depth = 0; ; i++) {
                    if (i == s.length()) {
                        throw new NLException("Unbalanced parentheses in the value of " + names.trim());
                    }
                    char c = s.charAt(i);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    if (depth == 0) {
                        i++;
                        break;
                    }
                }
            } else {
                while (i < s.length() && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
            }
            String value = s.substring(start, i).trim().replaceAll("\\s*([()=])\\s*", "$1");
            for (String name : names.split(",")) {
                entries.put(name.trim().toUpperCase(Locale.ROOT), new NVPair(name.trim(), value));
            }
        }
    }

    /** The names of all entries, as written. */
    public String[] getNLPAllNames() {
        return entries.values().stream().map(NVPair::getName).toArray(String[]::new);
    }

    /** The entry of that name (case-insensitive), or null. */
    public NVPair getNLPListElement(String name) {
        return entries.get(name.toUpperCase(Locale.ROOT));
    }
}
