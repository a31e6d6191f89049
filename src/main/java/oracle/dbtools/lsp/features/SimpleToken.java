/*
 * A one-line semantic token: it prints a single piece relative to the prior token's last piece,
 * then serves as that last piece for the next token.
 */
package oracle.dbtools.lsp.features;

public class SimpleToken extends SemanticToken {
    final int line, ch, len;

    public SimpleToken(SemanticToken prior, int line, int ch, int len, int type, int mods) {
        super(prior, type, mods);
        this.line = line;
        this.ch = ch;
        this.len = len;
    }

    int lastLine() {
        return line;
    }

    int lastStart() {
        return ch;
    }

    @Override
    public String toString() {
        return piece(before(), line, ch, len);
    }
}
