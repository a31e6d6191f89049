/*
 * A diagnostic message for a Range with optional severity and data, serialized as JSON. toString,
 * hashCode and equals all derive from that JSON text, so two diagnostics are equal exactly when
 * they render the same.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Diagnostics implements Jsonable {

    Range range;
    Integer severity = null;
    /**
     * A severity value that callers can pass to the constructors taking a severity.
     */
    public static final int WARNING = 2;
    String message;
    String data;

    public Diagnostics(Range range, String message) {
        this.range = range;
        this.message = message;
    }

    public Diagnostics(Range range, String message, Integer severity) {
        this.range = range;
        this.message = message;
        this.severity = severity;
    }

    public Diagnostics(Range range, String message, Integer severity, String data) {
        this.range = range;
        this.message = message;
        this.severity = severity;
        this.data = data;
    }


    public String toJson(){
        // The severity and data keys are emitted only when their fields are non-null.
        return "{ \"range\": " + range.toJson()+ ", \"message\": \"" + Util.sugarcoatText(message) + "\"" +
                (severity ==null?"":  ", \"severity\": " + severity ) +
                (data ==null?"":  ", \"data\": \"" + Util.sugarcoatText(data) + "\"") +
                " }";
    }

    @Override
    public int hashCode(){
        return toJson().hashCode();
    }

    @Override
    public boolean equals(Object obj){
        // Equality is textual: this object's JSON is compared with obj.toString().
        return toString().equals(obj.toString());
    }

    public String toString(){
        return toJson();
    }

}
