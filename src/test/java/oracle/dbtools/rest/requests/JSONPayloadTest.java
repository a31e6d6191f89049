/*
 * Checks how JSONPayload turns a UTF-8 JSON request body into a map of bind values. Numbers come
 * back as BigDecimal, and nested objects and arrays come back as maps and lists. An implied root
 * name places the whole body under one key. A body that is not an object gives an empty map, and
 * truncated JSON raises BadRequestException.
 */
package oracle.dbtools.rest.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;

/**
 * A JSON request body read into the map of bind values.
 */
class JSONPayloadTest {
    /**
     * Builds a payload with a fresh stream provider and a handler builder set to the given implied
     * root name; with null, the top-level properties of the body become the map's keys.
     */
    private static Map<String, Object> read(String body, String impliedRoot) throws Exception {
        JSONPayload payload = new JSONPayload(new JSONStreamsProvider(), Immutables.maps(),
                JSONPayloadUnmarshalEventHandlerImpl.builder().impliedPayloadPropertyName(impliedRoot));
        return payload.read(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsPropertiesWithNestedValues() throws Exception {
        Map<String, Object> fields = read("{\"a\":1.5,\"b\":{\"c\":[true,null,\"x\"]},\"d\":\"t\"}", null);
        assertEquals(new BigDecimal("1.5"), fields.get("a"));
        // Arrays.asList is used instead of List.of because the expected list holds a null element,
        // which List.of rejects.
        assertEquals(Map.of("c", Arrays.asList(true, null, "x")), fields.get("b"));
        assertEquals("t", fields.get("d"));
        // the payload made without a handler builder reads with the default one
        assertEquals(Map.of("a", new BigDecimal(1)), new JSONPayload(new JSONStreamsProvider(), Immutables.maps())
                .read(new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void impliedRootPropertyHoldsTheWholeBody() throws Exception {
        assertEquals(Map.of("emp", Map.of("id", new BigDecimal(7))), read("{\"id\":7}", "emp"));
    }

    @Test
    void bodyThatIsNotAnObjectGivesNoFieldsAndBrokenJSONIsABadRequest() throws Exception {
        // A top-level array yields no fields at all, not an error, while a body cut off after a
        // property name fails to parse.
        assertEquals(Map.of(), read("[1,2]", null));
        assertThrows(BadRequestException.class, () -> read("{\"a\":", null));
    }
}
