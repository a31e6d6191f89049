/*
 * Pairs a Range with a Color and serializes both through their own toJson, so neither may be null.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class ColorInformation implements Jsonable {
    Range range;
    Color color;

    public ColorInformation(Range range, Color color) {
        this.range = range;
        this.color = color;
    }

    public String toJson(){
        return "{ \"range\": " + range.toJson()+ ", \"color\": " + color.toJson()+ " }";
    }
}
