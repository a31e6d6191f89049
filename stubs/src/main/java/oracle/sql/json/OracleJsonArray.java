/*
 * Stand-in for oracle.sql.json.OracleJsonArray: a mutable JSON array.
 */
package oracle.sql.json;

import java.util.List;

public interface OracleJsonArray extends OracleJsonValue, List<OracleJsonValue> {
}
