/*
 * Stand-in for oracle.sql.json.OracleJsonString.
 */
package oracle.sql.json;

public interface OracleJsonString extends OracleJsonValue {

    String getString();
}
