/*
 * Stand-in for oracle.sql.json.OracleJsonNumber: a DECIMAL, DOUBLE or FLOAT value.
 */
package oracle.sql.json;

import java.math.BigDecimal;

public interface OracleJsonNumber extends OracleJsonValue {

    BigDecimal bigDecimalValue();

    double doubleValue();
}
