/*
 * Stand-in for the SQL parser's syntax error (oracle.dbtools.parser.plsql.SyntaxError): the first error the
 * recogniser left in the matrix, with its 0-based line and column, and the rules expected at a position.
 */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.RecognizedRule;

public class SyntaxError {
    public int line;
    public int offset;
    private final String message;
    private final String near;

    SyntaxError(int line, int offset, String message, String near) {
        this.line = line;
        this.offset = offset;
        this.message = message;
        this.near = near;
    }

    public String getDetailedMessage() {
        return "Syntax error at line " + (line + 1) + ", column " + (offset + 1) + (near == null ? "" : " near \"" + near + "\"")
                + ": " + message;
    }

    @Override
    public String toString() {
        return getDetailedMessage();
    }

    /** @return the first syntax error of the recognised text, null when there is none */
    public static SyntaxError checkSyntax(String text, String[] tops, List<LexerToken> src, Earley earley, Matrix matrix) {
        if (matrix == null || matrix.errorPos < 0)
            return null;
        int charPos = matrix.errorPos < src.size() ? src.get(matrix.errorPos).begin : text.length();
        String near = matrix.errorPos < src.size() ? src.get(matrix.errorPos).content : null;
        int line = 0, lineStart = 0;
        for (int i = 0; i < charPos && i < text.length(); i++)
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        if (near != null && 20 < near.length())
            near = near.substring(0, 20) + "...";
        return new SyntaxError(line, charPos - lineStart, matrix.errorMessage, near);
    }

    /** @return the rules the recogniser expected at token position pos */
    public static List<RecognizedRule> pendingRules(Earley earley, Matrix matrix, int pos) {
        List<RecognizedRule> ret = matrix.expected.get(pos);
        return ret == null ? new ArrayList<>() : ret;
    }
}
