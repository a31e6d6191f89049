package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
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
        for (Map.Entry<String, DataType> entry : dataTypes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Acceptance accept(JSONToken token) {
        String name = scope != null && scope.getScopeToken() != null ? scope.getScopeToken().propertyName() : null;
        Acceptance acceptance = values.accept(token);
        if (acceptance == Acceptance.PRODUCED) {
            Object value = values.getResult();
            DataType type = name == null ? null : dataType(name);
            boolean json = type != null && "JSON".equalsIgnoreCase(type.getDataTypeString());
            result = json && (value instanceof Map || value instanceof List) ? text(value) : value;
        }
        return acceptance;
    }

    @Override
    public Object getResult() {
        return result;
    }

    private static String text(Object value) {
        StringWriter text = new StringWriter();
        JSONWriter json = new JSONStreamsProvider().jsonWriter(text);
        write(json, value);
        json.flush();
        return text.toString();
    }

    private static void write(JSONWriter json, Object value) {
        if (value instanceof Map) {
            json.startObject();
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                json.propertyName(String.valueOf(member.getKey()));
                write(json, member.getValue());
            }
            json.endObject();
        } else if (value instanceof List) {
            json.startArray();
            for (Object item : (List<?>) value) {
                write(json, item);
            }
            json.endArray();
        } else if (value instanceof BigDecimal) {
            json.value((BigDecimal) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value == null) {
            json.nullValue();
        } else {
            json.value(value.toString());
        }
    }

    private static final class BuilderImpl implements Builder {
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
