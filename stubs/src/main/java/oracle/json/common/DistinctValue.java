/*
 * Stand-in for oracle.json.common.DistinctValue: one distinct value of a path in a collection, as JSON text,
 * with the number of documents holding it.
 */
package oracle.json.common;

public class DistinctValue {

    private final String json;
    private final long count;

    public DistinctValue(String json, long count) {
        this.json = json;
        this.count = count;
    }

    /** The value as JSON text. */
    public String getValue() {
        return json;
    }

    public long getCount() {
        return count;
    }
}
