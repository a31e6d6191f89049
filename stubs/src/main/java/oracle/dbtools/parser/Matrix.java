/*
 * Stand-in for the SQL parser's recognition matrix (oracle.dbtools.parser.Matrix): holds what the
 * recogniser found: the tree, the first syntax error, and the rules expected at token positions.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Matrix {
    public final Earley earley;
    public ParseNode root;
    /** token position of the first syntax error, -1 when none */
    public int errorPos = -1;
    public String errorMessage;
    /** rules (head and position inside it) expected at a token position */
    public final Map<Integer, List<RecognizedRule>> expected = new TreeMap<>();

    public Matrix(Earley earley) {
        this.earley = earley;
    }

    public void error(int pos, String message) {
        if (errorPos < 0) {
            errorPos = pos;
            errorMessage = message;
        }
    }

    public void expect(int pos, String head, int posInRule) {
        expected.computeIfAbsent(pos, p -> new ArrayList<>()).add(new RecognizedRule(head, posInRule));
    }
}
