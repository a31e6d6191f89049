/*
 * Stand-in for the SQL parser's parse result (oracle.dbtools.parser.Parsed): text, tokens and tree,
 * parsed here when only the grammar is given.
 */
package oracle.dbtools.parser;

import java.util.List;

import oracle.dbtools.parser.plsql.SyntaxError;

public class Parsed {
    private final String input;
    private final List<LexerToken> src;
    private final ParseNode root;
    private Earley earley;
    private Matrix matrix;
    private String top;

    public Parsed(String input, List<LexerToken> src, ParseNode root) {
        this.input = input;
        this.src = src;
        this.root = root;
    }

    public Parsed(String input, List<LexerToken> src, Earley earley, String top) {
        this.input = input;
        this.src = src;
        this.earley = earley;
        this.top = top;
        matrix = new Matrix(earley);
        earley.parse(src, matrix);
        root = Yelrae.duplexParse(earley, src, matrix);
    }

    public String getInput() {
        return input;
    }

    public List<LexerToken> getSrc() {
        return src;
    }

    public ParseNode getRoot() {
        return root;
    }

    /** @return the first syntax error, null when the text parsed (or was handed in parsed) */
    public SyntaxError getSyntaxError() {
        if (matrix == null)
            return null;
        return SyntaxError.checkSyntax(input, new String[] { top }, src, earley, matrix);
    }
}
