/*
 * Stand-in for oracle.sql.json.OracleJsonGenerator: writes a JSON tree as events; close() ends the output.
 */
package oracle.sql.json;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

public interface OracleJsonGenerator extends AutoCloseable {

    OracleJsonGenerator writeStartObject();

    OracleJsonGenerator writeStartArray();

    OracleJsonGenerator writeEnd();

    OracleJsonGenerator writeKey(String key);

    OracleJsonGenerator write(String value);

    OracleJsonGenerator write(int value);

    OracleJsonGenerator write(long value);

    OracleJsonGenerator write(double value);

    OracleJsonGenerator write(BigDecimal value);

    OracleJsonGenerator write(boolean value);

    OracleJsonGenerator write(byte[] value);

    OracleJsonGenerator write(OffsetDateTime value);

    OracleJsonGenerator writeId(byte[] value);

    OracleJsonGenerator writeNull();

    @Override
    void close();
}
