/*
 * Parses a JSON text with the Jakarta JSON API and turns the tree into this package's JSONObject
 * and JSONArray wrappers and plain Java values. read hands the single parsed value to value, which
 * recurses through objects and arrays. Parse errors come back as IllegalArgumentException with the
 * parser's message and cause.
 */
package oracle.dbtools.plugin.api.json.objects;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParsingException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads JSON text into {@link JSONObject}s, {@link JSONArray}s and plain values (String, BigDecimal, Boolean,
 * null).
 */
@Provides
public class JSONObjects {

    /**
     * @throws IllegalArgumentException when the text is not JSON
     */
    public Object read(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return value(reader.readValue());
        } catch (JsonParsingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    static Object value(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            // LinkedHashMap keeps the members in the order of the text.
            Map<String, Object> members = new LinkedHashMap<>();
            ((JsonObject) value).forEach((k, v) -> members.put(k, value(v)));
            return new JSONObject(members);
        case ARRAY:
            List<Object> values = new ArrayList<>();
            ((JsonArray) value).forEach(v -> values.add(value(v)));
            return new JSONArray(values);
        case STRING:
            return ((JsonString) value).getString();
        case NUMBER:
            // Numbers stay exact as BigDecimal, so 1.10 keeps its scale of 2.
            return ((JsonNumber) value).bigDecimalValue();
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        // Only the NULL type is left here, so JSON null becomes Java null.
        default:
            return null;
        }
    }
}
