/*
 * Stand-in for oracle.sql.json.OracleJsonDecimal: a decimal number, with the Java type it was written from
 * (null when it came from text).
 */
package oracle.sql.json;

public interface OracleJsonDecimal extends OracleJsonNumber {

    enum TargetType {
        INT, LONG, DECIMAL
    }

    TargetType getTargetType();

    int intValue();

    long longValue();
}
