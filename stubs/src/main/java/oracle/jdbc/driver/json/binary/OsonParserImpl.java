/*
 * Stand-in for Oracle's binary JSON parser (oracle.jdbc.driver.json.binary.OsonParserImpl): the events of a
 * decoded JSON tree (see oracle.sql.json.OracleJsonTree), with positioning on a top-level key.
 */
package oracle.jdbc.driver.json.binary;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Map;

import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

public class OsonParserImpl implements OracleJsonParser {

    private final ArrayList<Event> events = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();
    private int pos = -1;

    public OsonParserImpl(OracleJsonValue root) {
        flatten(root);
    }

    private void add(Event e, Object v) {
        events.add(e);
        values.add(v);
    }

    private void flatten(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            add(Event.START_OBJECT, v);
            for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                add(Event.KEY_NAME, e.getKey());
                flatten(e.getValue());
            }
            add(Event.END_OBJECT, v);
            break;
        case ARRAY:
            add(Event.START_ARRAY, v);
            v.asJsonArray().forEach(this::flatten);
            add(Event.END_ARRAY, v);
            break;
        default:
            add(Event.valueOf("VALUE_" + v.getOracleJsonType().name()), v);
        }
    }

    /**
     * Positions the parser after the top-level key, so that next() gives its value; false (and the position
     * unchanged) when the key is absent.
     */
    public boolean toEntry(String key) {
        int depth = 0;
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            if (e == Event.START_OBJECT || e == Event.START_ARRAY) {
                depth++;
            } else if (e == Event.END_OBJECT || e == Event.END_ARRAY) {
                depth--;
            } else if (e == Event.KEY_NAME && depth == 1 && key.equals(values.get(i))) {
                pos = i;
                return true;
            }
        }
        return false;
    }

    /** Back to the start. */
    public void reset() {
        pos = -1;
    }

    @Override
    public boolean hasNext() {
        return pos + 1 < events.size();
    }

    @Override
    public Event next() {
        return events.get(++pos);
    }

    @Override
    public String getString() {
        Object v = values.get(pos);
        return v instanceof String ? (String) v : ((OracleJsonTree.Scalar) v).getString();
    }

    @Override
    public double getDouble() {
        return getValue().asJsonNumber().doubleValue();
    }

    @Override
    public OracleJsonValue getValue() {
        return (OracleJsonValue) values.get(pos);
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        return (LocalDateTime) ((OracleJsonTree.Scalar) getValue()).getJavaValue();
    }

    @Override
    public OffsetDateTime getOffsetDateTime() {
        return (OffsetDateTime) ((OracleJsonTree.Scalar) getValue()).getJavaValue();
    }

    @Override
    public void skipObject() {
        for (int depth = 1; depth > 0;) {
            Event e = next();
            if (e == Event.START_OBJECT || e == Event.START_ARRAY) {
                depth++;
            } else if (e == Event.END_OBJECT || e == Event.END_ARRAY) {
                depth--;
            }
        }
    }

    @Override
    public void close() {
    }
}
