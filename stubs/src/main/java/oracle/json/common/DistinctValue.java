/*
 * Stand-in for oracle.json.common.DistinctValue: one distinct value of a path in a collection, as JSON text.
 */
package oracle.json.common;

public class DistinctValue {

    private final String json;
    public DistinctValue(String json) {
        this.json = json;
    }

    /** The value as JSON text. */
    public String getValue() {
        return json;
    }
}
