/*
 * Stand-in for the SQL parser's tree builder (oracle.dbtools.parser.Yelrae): hands on the tree the
 * recogniser left in the matrix (a bare root over all tokens when it found none).
 */
package oracle.dbtools.parser;

import java.util.List;

public class Yelrae {
    public static ParseNode duplexParse(Earley earley, List<LexerToken> src, Matrix matrix) {
        if (matrix.root == null)
            matrix.root = new ParseNode(0, src.size(), -1, earley);
        return matrix.root;
    }
}
