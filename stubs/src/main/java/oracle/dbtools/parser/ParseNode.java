/*
 * Stand-in for the SQL parser's parse tree node (oracle.dbtools.parser.ParseNode): a token interval
 * [from,to) with the grammar symbols recognised there, its parent and children.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ParseNode implements Comparable<ParseNode> {
    public int from;
    public int to;
    private final Earley earley;
    private final List<Integer> symbols = new ArrayList<>();
    private final TreeSet<ParseNode> children = new TreeSet<>();
    private ParseNode parent;

    public ParseNode(int from, int to, int symbol, Earley parser) {
        this.from = from;
        this.to = to;
        this.earley = parser;
        if (0 <= symbol)
            symbols.add(symbol);
    }

    /** Adds a grammar symbol to the node (the first one added is its main one) */
    public ParseNode addContent(String symbol) {
        int s = earley.symbol(symbol);
        if (!symbols.contains(s))
            symbols.add(s);
        return this;
    }

    public ParseNode addChild(ParseNode child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    public boolean contains(String symbol) {
        if (earley == null)
            return false;
        Integer s = earley.symbolIndexes.get(symbol);
        return s != null && contains(s);
    }

    public boolean contains(int symbol) {
        return symbols.contains(symbol);
    }

    public Set<ParseNode> children() {
        return children;
    }

    public ParseNode parent() {
        return parent;
    }

    public int[] content() {
        return symbols.stream().mapToInt(Integer::intValue).toArray();
    }

    /** @return the name of the i-th symbol of the node */
    public String content(int i) {
        return earley.allSymbols[symbols.get(i)];
    }

    /** @return the text of the node with the blanks between its tokens (offsets kept), comments blanked */
    public String content(List<LexerToken> src) {
        StringBuilder ret = new StringBuilder();
        int start = src.get(from).begin;
        for (int i = from; i < to; i++) {
            LexerToken t = src.get(i);
            while (ret.length() < t.begin - start)
                ret.append(' ');
            ret.append(t.content);
        }
        return ret.toString();
    }

    /** @return the node and all nodes below it, in text order */
    public List<ParseNode> descendants() {
        List<ParseNode> ret = new ArrayList<>();
        ret.add(this);
        for (ParseNode c : children)
            ret.addAll(c.descendants());
        return ret;
    }

    public String interval() {
        return "[" + from + "," + to + ")";
    }

    /** @return the tree below the node, a node a line, indented by depth */
    public String tree() {
        StringBuilder ret = new StringBuilder();
        tree(ret, 0);
        return ret.toString();
    }

    private void tree(StringBuilder ret, int depth) {
        for (int i = 0; i < depth; i++)
            ret.append("  ");
        ret.append(this).append('\n');
        for (ParseNode c : children)
            c.tree(ret, depth + 1);
    }

    /** @return the 0-based line of the node in the tree() of its root */
    public int rowNo() {
        ParseNode root = this;
        while (root.parent != null)
            root = root.parent;
        return root.descendants().indexOf(this);
    }

    /** @return the lowest node holding the token at position pos */
    public ParseNode leafAtPos(int pos) {
        if (pos < from || to <= pos)
            return null;
        for (ParseNode c : children) {
            ParseNode ret = c.leafAtPos(pos);
            if (ret != null)
                return ret;
        }
        return this;
    }

    @Override
    public int compareTo(ParseNode o) {
        if (from != o.from)
            return from - o.from;
        return o.to - to;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(interval());
        for (int s : symbols)
            ret.append(' ').append(earley.allSymbols[s]);
        return ret.toString();
    }
}
