/*
 * Passes each JSON token to a default unmarshal handler that shares the same scope provider. When
 * that handler produces a value, the property name in scope looks up the parameter's database
 * type. For a JSON-typed parameter, an object or list value is turned back into JSON text; any
 * other value is kept as it is. The builder fixes the type map and the scope provider.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.requests.marshal.JSONDefaultUnmarshalEventHandlerImpl;

/**
 * Takes the body properties whose parameter has a database type. The value of a JSON-typed parameter (an object
 * or a list) is bound as its JSON text; other values are bound as read.
 */
public final class JSONDBUnmarshalEventHandlerImpl implements JSONDBUnmarshalEventHandler {
    private final Map<String, DataType> dataTypes;
    private final JSONUnmarshalEventHandler values;
    private final JSONUnmarshalScopeProvider scope;
    /**
     * This is the last value produced, and each new one replaces it. It stays null until the first
     * value is produced.
     */
    private Object result;

    private JSONDBUnmarshalEventHandlerImpl(Map<String, DataType> dataTypes, JSONUnmarshalScopeProvider scope) {
        this.dataTypes = dataTypes;
        this.scope = scope;
        this.values = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(scope).build();
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public boolean acceptsParameter(String name) {
        return dataType(name) != null;
    }

    private DataType dataType(String name) {
        // This is a linear scan that ignores case, so a map key of "Body" matches the name "body".
        // If two keys differ only in case, the first one in the map's iteration order wins.
        for (Map.Entry<String, DataType> entry : dataTypes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Acceptance accept(JSONToken token) {
        // Without a scope provider or scope token no name is found, so no type applies and the
        // value is kept as it was read.
        String name = scope != null && scope.getScopeToken() != null ? scope.getScopeToken().propertyName() : null;
        Acceptance acceptance = values.accept(token);
        // Only a produced value updates result. Other acceptances leave the previous result in
        // place.
        if (acceptance == Acceptance.PRODUCED) {
            Object value = values.getResult();
            DataType type = name == null ? null : dataType(name);
            boolean json = type != null && "JSON".equalsIgnoreCase(type.getDataTypeString());
            // For example, a JSON-typed parameter whose body value is {"a":1} is read as a Map and
            // bound as the text {"a":1}. A string "x" stays a string even when the type is JSON.
            result = json && (value instanceof Map || value instanceof List) ? text(value) : value;
        }
        return acceptance;
    }

    @Override
    public Object getResult() {
        return result;
    }

    @SuppressWarnings("unchecked")
    private static String text(Object value) {
        return value instanceof Map ? Json.createObjectBuilder((Map<String, Object>) value).build().toString()
                : Json.createArrayBuilder((List<Object>) value).build().toString();
    }

    private static final class BuilderImpl implements Builder {
        /**
         * With the default empty map, acceptsParameter is false for every name unless dataTypeMap
         * is called.
         */
        private Map<String, DataType> dataTypes = Map.of();
        private JSONUnmarshalScopeProvider scope;

        @Override
        public Builder dataTypeMap(ImmutableMap<String, DataType> dataTypeMap) {
            this.dataTypes = dataTypeMap;
            return this;
        }

        @Override
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            this.scope = scopeProvider;
            return this;
        }

        @Override
        public JSONDBUnmarshalEventHandler build() {
            return new JSONDBUnmarshalEventHandlerImpl(dataTypes, scope);
        }
    }
}
