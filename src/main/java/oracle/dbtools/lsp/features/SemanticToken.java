package oracle.dbtools.lsp.features;

/**
 * A token of the semantic tokens data: its text prints the LSP relative encoding (deltaLine, deltaStart,
 * length, type, modifiers) of each piece, led by a comma unless it is the first token.
 */
public abstract class SemanticToken {
    final SemanticToken prior;
    final int type, mods;

    SemanticToken(SemanticToken prior, int type, int mods) {
        this.prior = prior;
        this.type = type;
        this.mods = mods;
    }

    /** line and start character of the last piece printed */
    abstract int lastLine();

    abstract int lastStart();

    /** @return the encoding of a piece at line/start relative to the piece before it */
    String piece(int[] before, int line, int start, int length) {
        // deltaStart is relative only on the same line. For example, after a piece at 3:10, a
        // piece at 3:14 gives "0,4" and one at 5:2 gives "2,2".
        int deltaLine = line - before[0];
        int deltaStart = deltaLine == 0 ? start - before[1] : start;
        String ret = (before[2] == 0 ? "" : ",") + deltaLine + "," + deltaStart + "," + length + "," + type + "," + mods;
        before[0] = line;
        before[1] = start;
        // Marks that a piece has been printed, so every later piece is led by a comma.
        before[2] = 1;
        return ret;
    }

    int[] before() {
        // The first token is measured from 0:0 and printed without a leading comma.
        return prior == null ? new int[] { 0, 0, 0 } : new int[] { prior.lastLine(), prior.lastStart(), 1 };
    }
}
