/*
 * A start/end pair of Positions. compareTo and hashCode both work on the toJson text, so ordering
 * is the string comparison of that JSON rather than a numeric comparison of positions.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class Range implements Jsonable, Comparable<Range> {
    public Position start;
    public Position end;

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toJson(){
        return "{ \"start\": " + start.toJson()+ ", \"end\": " + end.toJson()+ " }";
    }

    public int startLine() {
        return start.line;
    }

    @Override
    public int compareTo(Range o) {
        return toJson().compareTo(o.toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

}
