/*
 * Stand-in for the SQL parser's text rewriter (oracle.dbtools.parser.Substitutions): replacements of
 * character ranges of a text, applied together.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Substitutions {
    private final String input;
    private final List<Object[]> replacements = new ArrayList<>();

    public Substitutions(String input) {
        this.input = input;
    }

    public void replace(int from, int to, String with) {
        replacements.add(new Object[] { from, to, with });
    }

    public String transformInput() {
        StringBuilder ret = new StringBuilder(input);
        replacements.sort(Comparator.comparing((Object[] r) -> (Integer) r[0]).reversed());
        for (Object[] r : replacements)
            ret.replace((Integer) r[0], (Integer) r[1], (String) r[2]);
        return ret.toString();
    }
}
