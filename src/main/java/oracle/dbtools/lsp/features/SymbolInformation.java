/*
 * Serializes a symbol's name, numeric kind and Location as JSON. The name passes through
 * Util.sugarcoatText, and the location must be non-null.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class SymbolInformation implements Jsonable {
    String name;
    int kind;
    Location location;

    public SymbolInformation(String name, int kind, Location location) {
        this.name = name;
        this.kind = kind;
        this.location = location;
    }

    public String toJson(){
        return "{ \"name\": \"" + Util.sugarcoatText(name) + "\", \"kind\": " + kind + ", \"location\": " + location.toJson()+ " }";
    }
}
