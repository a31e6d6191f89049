package oracle.dbtools.plugin.api.json.objects;

import java.util.Collections;
import java.util.Map;

/**
 * A JSON object read by {@link JSONObjects}.
 */
public final class JSONObject {
    private final Map<String, Object> members;

    JSONObject(Map<String, Object> members) {
        // Wrapped, not copied; the LinkedHashMap from JSONObjects keeps members in text order.
        this.members = Collections.unmodifiableMap(members);
    }

    /** @return the member's value, or null */
    public Object get(String name) {
        // Null both for a missing member and for a member whose value is JSON null.
        return members.get(name);
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
