/*
 * Stand-in for Oracle's JSON value type (oracle.sql.json.OracleJsonValue): a node of a JSON tree with Oracle's
 * extra scalar types (binary, ids, timestamps, intervals). Implemented by OracleJsonTree's nodes.
 */
package oracle.sql.json;

public interface OracleJsonValue {

    enum OracleJsonType {
        OBJECT, ARRAY, STRING, DECIMAL, DOUBLE, FLOAT, BINARY, TRUE, FALSE, NULL, TIMESTAMP, DATE, TIMESTAMPTZ,
        INTERVALDS, INTERVALYM
    }

    OracleJsonType getOracleJsonType();

    default OracleJsonObject asJsonObject() {
        return (OracleJsonObject) this;
    }

    default OracleJsonArray asJsonArray() {
        return (OracleJsonArray) this;
    }

    default OracleJsonString asJsonString() {
        return (OracleJsonString) this;
    }

    default OracleJsonBinary asJsonBinary() {
        return (OracleJsonBinary) this;
    }

    default OracleJsonNumber asJsonNumber() {
        return (OracleJsonNumber) this;
    }

    default OracleJsonDecimal asJsonDecimal() {
        return (OracleJsonDecimal) this;
    }

    /** This value as another model's type: jakarta.json.JsonValue. */
    <T> T wrap(Class<T> type);
}
