/*
 * Serializes a URI plus Range as location JSON, with the url inserted into the text as given.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class Location  implements Jsonable {

    public String url;
    Range range;

    public Location(String url, Range range) {
        this.url = url;
        this.range = range;
    }

    public String toJson(){
        return "{ \"uri\": \"" + this.url +"\", \"range\": " + range.toJson()+ " }";
    }
}
