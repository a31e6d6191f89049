/*
 * Holds a color's four channel values and prints them as a JSON object keyed red, green, blue and
 * alpha.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class Color implements Jsonable {
    double red, green, blue, alpha;

    public String toJson() {
        return "{ \"red\": " + red + ", \"green\": " + green + ", \"blue\": " + blue + ", \"alpha\": " + alpha + " }";
    }
}
