/*
 * Holds the values of one JSON array as a read-only list, built only within its package.
 */
package oracle.dbtools.plugin.api.json.objects;

import java.util.Collections;
import java.util.List;

/**
 * A JSON array read by {@link JSONObjects}.
 */
public final class JSONArray {
    private final List<Object> values;

    JSONArray(List<Object> values) {
        // A view of the given list, not a copy.
        this.values = Collections.unmodifiableList(values);
    }

    public Iterable<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
