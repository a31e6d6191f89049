package oracle.dbtools.lsp.features;

/**
 * A token over several lines (comment, string), printed as one piece a line since LSP tokens stay on
 * one line: the first from its start character to the line end, the middle lines whole, the last up to endCh.
 */
public class MultilineToken extends SemanticToken {
    /** length given to a piece that runs to its line end; clients clip it to the line */
    static final int LINE_END = 1000;
    final int line, ch, endLine, endCh;

    public MultilineToken(SemanticToken prior, int line, int ch, int endLine, int endCh, int type, int mods) {
        super(prior, type, mods);
        this.line = line;
        this.ch = ch;
        this.endLine = endLine;
        this.endCh = endCh;
    }

    int lastLine() {
        return endLine;
    }

    /**
     * The next token's deltaStart is measured from the start of this token's last piece, which is
     * 0 when the token spans lines.
     */
    int lastStart() {
        return line == endLine ? ch : 0;
    }

    @Override
    public String toString() {
        // before is updated by each piece, so every piece is encoded relative to the one printed
        // just before it.
        int[] before = before();
        if (line == endLine)
            return piece(before, line, ch, endCh - ch);
        StringBuilder ret = new StringBuilder(piece(before, line, ch, LINE_END));
        for (int l = line + 1; l < endLine; l++)
            ret.append(piece(before, l, 0, LINE_END));
        return ret.append(piece(before, endLine, 0, endCh)).toString();
    }
}
