/*
 * Serializes a color label as JSON, inserting the label as given and textEdit fixed to false.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class ColorPresentation implements Jsonable {
    String label;    //	'#ff0000'

    public ColorPresentation(String label) {
        this.label = label;
    }

    public String toJson(){
        return "{ \"label\": \"" + label+ "\", \"textEdit\": false }";
    }
}
