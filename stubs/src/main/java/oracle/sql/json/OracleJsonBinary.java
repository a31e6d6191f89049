/*
 * Stand-in for oracle.sql.json.OracleJsonBinary: bytes, marked as an id (ObjectId/UUID) or not; getString()
 * is their hexadecimal form.
 */
package oracle.sql.json;

public interface OracleJsonBinary extends OracleJsonValue {

    byte[] getBytes();

    boolean isId();

    String getString();
}
