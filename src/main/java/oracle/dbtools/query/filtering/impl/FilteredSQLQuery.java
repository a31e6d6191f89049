package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.Map;

/**
 * A query with a filter applied: its text, with {@code :name} binds, and the values of those binds.
 */
public final class FilteredSQLQuery {
    private final String query;
    private final Map<String, Object> values;

    /**
     * query holds :name binds; values maps each name without the colon, e.g. q$1, to its value.
     */
    public FilteredSQLQuery(String query, Map<String, Object> values) {
        this.query = query;
        // Wrapped read-only, not copied, so later changes to the given map show through.
        this.values = Collections.unmodifiableMap(values);
    }

    public String query() {
        return query;
    }

    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return query + " " + values;
    }
}
