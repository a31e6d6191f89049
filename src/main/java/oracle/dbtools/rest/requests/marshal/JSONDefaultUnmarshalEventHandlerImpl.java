package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Reads one JSON value of any kind into Java: an object into a Map, an array into a List, a string into a String,
 * a number into a BigDecimal, true/false into a Boolean, null into null.
 */
public class JSONDefaultUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler {
    /** The open objects and arrays of the value being read, innermost first. */
    private final Deque<Object> containers = new ArrayDeque<>();
    /**
     * Property names wait here until their value is complete. A nested object's name stays below
     * the inner names until that object ends.
     */
    private final Deque<String> names = new ArrayDeque<>();

    JSONDefaultUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider) {
        super(scopeProvider);
    }

    JSONDefaultUnmarshalEventHandlerImpl() {
        // Without a scope provider the handler keeps its own scope stack and allows fragments.
        super(true);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected Acceptance process(Acceptance acceptance, JSONToken token) {
        switch (token.type()) {
        case START_OBJECT:
            containers.push(new LinkedHashMap<String, Object>());
            return acceptance;
        case START_ARRAY:
            containers.push(new ArrayList<Object>());
            return acceptance;
        case PROPERTY_NAME:
            // A property name outside an object is rejected.
            if (!(containers.peek() instanceof Map)) {
                return Acceptance.REJECTED;
            }
            names.push(token.propertyName());
            return acceptance;
        case END_OBJECT:
        case END_ARRAY:
            // A closing token with no open container is rejected.
            if (containers.isEmpty()) {
                return Acceptance.REJECTED;
            }
            // A finished container goes into its parent, or becomes the result when it is
            // outermost.
            return add(containers.pop());
        default:
            return add(token.value());
        }
    }

    /** Adds a complete value to the open container, or produces it when none is open. */
    @SuppressWarnings("unchecked")
    private Acceptance add(Object value) {
        // For [1,{"a":2}] the values go into the open list and map, and only END_ARRAY finds no
        // container left and returns PRODUCED with [1, {a=2}].
        Object container = containers.peek();
        if (container == null) {
            setResult(value);
            return Acceptance.PRODUCED;
        }
        if (container instanceof Map) {
            ((Map<String, Object>) container).put(names.pop(), value);
        } else {
            ((List<Object>) container).add(value);
        }
        return Acceptance.ACCEPTED;
    }

    public static class Builder implements JSONUnmarshalEventHandler.Builder {
        private JSONUnmarshalScopeProvider scopeProvider;

        Builder() {
        }

        @Override
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            this.scopeProvider = scopeProvider;
            return this;
        }

        @Override
        public JSONUnmarshalEventHandler build() {
            // Without a scope provider the handler keeps its own token stack.
            return scopeProvider == null ? new JSONDefaultUnmarshalEventHandlerImpl()
                    : new JSONDefaultUnmarshalEventHandlerImpl(scopeProvider);
        }
    }
}
