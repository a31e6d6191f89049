package oracle.dbtools.json;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A JSON token: its type and, for a property name or a scalar, its text or value.
 */
public final class JSONTokenImpl implements JSONToken {
    private final Type type;
    private final Object value;

    JSONTokenImpl(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static JSONToken startObject() {
        return new JSONTokenImpl(Type.START_OBJECT, null);
    }

    public static JSONToken endObject() {
        return new JSONTokenImpl(Type.END_OBJECT, null);
    }

    public static JSONToken propertyName(String name) {
        return new JSONTokenImpl(Type.PROPERTY_NAME, name);
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String propertyName() {
        return type == Type.PROPERTY_NAME ? (String) value : null;
    }

    @Override
    public Object value() {
        return type == Type.PROPERTY_NAME ? null : value;
    }

    @Override
    public String toString() {
        return type + (value == null ? "" : " " + value);
    }
}
