/*
 * A foldable span of lines with a kind; the two-argument constructor defaults the kind to
 * "region".
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class FoldingRange implements Jsonable {
    int startLine;
    int endLine;
    String kind;

    public FoldingRange(int startLine, int endLine, String kind){
        this.startLine = startLine;
        this.endLine = endLine;
        this.kind = kind;
    }

    public FoldingRange(int from, int to) {
        this(from, to, "region");
    }

    @Override
    public String toJson() {
        return "{\"startLine\":" + startLine + ",\"endLine\":" + endLine + ",\"kind\":\"" + kind + "\"}";
    }

    /**
     * Only the start and end lines count, so ranges differing only in kind are equal.
     */
    @Override
    public boolean equals(Object obj) {
        FoldingRange cmp = (FoldingRange) obj;
        return cmp.startLine == this.startLine && cmp.endLine == this.endLine;
    }
    @Override
    public int hashCode(){
        // Sums the two lines, e.g. 3..10 and 4..9 both hash to 13 while not being equal.
        return startLine + endLine;
    }
}
