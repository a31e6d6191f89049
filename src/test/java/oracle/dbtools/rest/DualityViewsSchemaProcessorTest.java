/*
 * Runs one processor through transform and compares its output with exact expected strings, so key
 * order and spacing must match. Two tests check accepted schemas and one checks the inputs that
 * make it throw OpenAPIException. In the expected output, the schema is keyed by the input's
 * sqlObjectName value and the extendedType entries are gone. An _etag string property and a string
 * _id flagged as primary key follow the other properties of every object, including the object
 * inside array items.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;
import oracle.dbtools.rest.metadata.catalog.swagger.processors.DualityViewsSchemaProcessor;

/**
 * A duality view's JSON Schema turned into the OpenAPI schema of its documents.
 */
class DualityViewsSchemaProcessorTest {
    /**
     * JUnit 5 creates a new test-class instance for each test method by default, so each test gets
     * its own processor and no state carries over.
     */
    private final DualityViewsSchemaProcessor processor = new DualityViewsSchemaProcessor();

    @Test
    void transformsScalarsNestedArraysAndExtendedProperties() throws Exception {
        // The hired property has no type and a two-value extendedType array. It also has a
        // minimum. The jobs property is an array whose items are an object with one VARCHAR2
        // property.
        String schema = "{\"sqlObjectName\":\"EMP_DV\",\"type\":\"object\",\"properties\":{"
                + "\"_id\":{\"type\":\"number\",\"extendedType\":\"NUMBER\"},"
                + "\"name\":{\"type\":\"string\",\"extendedType\":\"STRING\",\"maxLength\":20,\"pattern\":\"^A\"},"
                + "\"hired\":{\"extendedType\":[\"DATE\",\"NULL\"],\"minimum\":3},"
                + "\"jobs\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{"
                + "\"title\":{\"type\":\"string\",\"extendedType\":\"VARCHAR2\"}}}}}}";
        // The expected value shows how hired is mapped. The DATE and NULL pair becomes an anyOf
        // with a date-time string and a nullable integer, and minimum 3 is dropped. The _id of
        // type number is kept as it was given. The nested items object gets its own _etag and _id.
        assertEquals("{\"EMP_DV\":{\"properties\":{"
                + "\"_id\":{\"type\":\"number\"},"
                + "\"name\":{\"type\":\"string\",\"maxLength\":20,\"pattern\":\"^A\"},"
                + "\"hired\":{\"anyOf\":[{\"type\":\"string\",\"format\":\"date-time\"},"
                + "{\"type\":\"integer\",\"nullable\":true}]},"
                + "\"jobs\":{\"type\":\"array\",\"items\":{\"properties\":{\"title\":{\"type\":\"string\"},"
                + "\"_etag\":{\"type\":\"string\"},\"_id\":{\"type\":\"string\",\"x-ords-primary-key\":\"true\"}}}},"
                + "\"_etag\":{\"type\":\"string\"},\"_id\":{\"type\":\"string\",\"x-ords-primary-key\":\"true\"}}}}",
                processor.transform(schema, true));
    }

    @Test
    void writesPatternsAndFormatsOfCharacterColumns() throws Exception {
        // None of the properties has a type, so the expected string type has to come from the
        // character extendedType values VARCHAR2 and CLOB alone.
        String schema = "{\"sqlObjectName\":\"DEPT_DV\",\"properties\":{"
                + "\"code\":{\"extendedType\":\"VARCHAR2\",\"pattern\":\"^[A-Z]+$\"},"
                + "\"notes\":{\"extendedType\":\"CLOB\",\"format\":\"email\"}}}";
        // The pattern and the format pass through unchanged next to the derived string type.
        assertEquals("{\"DEPT_DV\":{\"properties\":{"
                + "\"code\":{\"type\":\"string\",\"pattern\":\"^[A-Z]+$\"},"
                + "\"notes\":{\"type\":\"string\",\"format\":\"email\"},"
                + "\"_etag\":{\"type\":\"string\"},\"_id\":{\"type\":\"string\",\"x-ords-primary-key\":\"true\"}}}}",
                processor.transform(schema, true));
    }

    @Test
    void rejectsSchemasItCannotRepresent() {
        // This schema has properties but no sqlObjectName.
        assertThrows(OpenAPIException.class, () -> processor.transform("{\"properties\":{}}"));
        // This schema has a sqlObjectName but no properties.
        assertThrows(OpenAPIException.class, () -> processor.transform("{\"sqlObjectName\":\"X\"}"));
        // Here maxLength is the string "9" on a NUMBER property. It is rejected, and the status
        // read below is 500.
        OpenAPIException e = assertThrows(OpenAPIException.class, () -> processor.transform(
                "{\"sqlObjectName\":\"X\",\"properties\":{\"a\":{\"extendedType\":\"NUMBER\",\"maxLength\":\"9\"}}}"));
        assertEquals(500, e.status());
        // An extendedType given as an object, rather than a string or an array, is rejected.
        assertThrows(OpenAPIException.class, () -> processor.transform(
                "{\"sqlObjectName\":\"X\",\"properties\":{\"a\":{\"extendedType\":{}}}}"));
    }
}
