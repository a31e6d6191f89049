/*
 * Stand-in for oracle.sql.json.OracleJsonObject: a mutable JSON object; toString() gives its JSON text.
 */
package oracle.sql.json;

import java.util.Map;

public interface OracleJsonObject extends OracleJsonValue, Map<String, OracleJsonValue> {

    /** Sets a string member. */
    OracleJsonValue put(String key, String value);
}
