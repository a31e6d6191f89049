/*
 * Stand-in for the SQL parser (oracle.dbtools.parser.Earley): the symbol table of a grammar and a
 * recogniser that builds the parse tree into a Matrix. Each language (SQL, the dictionary outline,
 * Arbori, JSON) is a subclass with a hand-written recursive recogniser instead of a general Earley parser.
 */
package oracle.dbtools.parser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Earley {
    public String[] allSymbols = new String[0];
    public Map<String, Integer> symbolIndexes = new HashMap<>();

    /** @return index of the symbol, registered on first use */
    public synchronized int symbol(String name) {
        Integer s = symbolIndexes.get(name);
        if (s != null)
            return s;
        allSymbols = Arrays.copyOf(allSymbols, allSymbols.length + 1);
        allSymbols[allSymbols.length - 1] = name;
        symbolIndexes.put(name, allSymbols.length - 1);
        return allSymbols.length - 1;
    }

    /** Recognises src: fills the tree, the first syntax error and the expected rules into the matrix */
    public void parse(List<LexerToken> src, Matrix matrix) {
        matrix.root = null;
        matrix.errorPos = -1;
        matrix.errorMessage = null;
        matrix.expected.clear();
        matrix.root = recognize(src, matrix);
    }

    protected abstract ParseNode recognize(List<LexerToken> src, Matrix matrix);

    /** A child over the whole interval of its parent is the same node: one node with the symbols of both */
    protected void merge(ParseNode parent) {
        if (parent.children().size() != 1)
            return;
        ParseNode only = parent.children().iterator().next();
        if (only.from != parent.from || only.to != parent.to)
            return;
        parent.children().clear();
        for (int s : only.content())
            parent.addContent(allSymbols[s]);
        for (ParseNode c : only.children())
            parent.addChild(c);
    }

    /** @return position of the '}' closing the '{' at i (the end of src, with an error, when missing) */
    protected static int block(List<LexerToken> src, int i, Matrix m) {
        int depth = 0;
        for (int j = i; j < src.size(); j++) {
            if ("{".equals(src.get(j).content))
                depth++;
            else if ("}".equals(src.get(j).content) && --depth == 0)
                return j;
        }
        m.error(i, "missing '}'");
        return src.size();
    }

    /** @return a node of this grammar over [from,to) labelled with the symbols */
    public ParseNode node(int from, int to, String... symbols) {
        ParseNode ret = new ParseNode(from, to, -1, this);
        for (String s : symbols)
            ret.addContent(s);
        return ret;
    }
}
