package oracle.dbtools.raptor.newscriptrunner.parameterparser.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into arguments at white space. Text in single or double quotes is one argument, quotes
 * included unless they are stripped; with escaping on, a backslash takes the next character as it is.
 */
public final class ArgumentTokenizer {

    private ArgumentTokenizer() {
    }

    public static List<String> tokenize(String arguments, boolean stripQuotes, boolean escapeBackslashes) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (int i = 0; i < arguments.length(); i++) {
            char c = arguments.charAt(i);
            // The escape test comes before the quote test, so a backslash also escapes inside
            // quotes. A backslash as the last character falls through and is kept as an ordinary
            // character.
            if (escapeBackslashes && c == '\\' && i + 1 < arguments.length()) {
                current.append(arguments.charAt(++i));
                inToken = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                    if (!stripQuotes) {
                        current.append(c);
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                // The token starts when the quote opens, so an empty quoted pair still gives an
                // argument. With stripping on, '' yields an empty string.
                inToken = true;
                if (!stripQuotes) {
                    current.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        // An unclosed quote is not an error. The rest of the line, white space included, becomes
        // the last argument.
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
