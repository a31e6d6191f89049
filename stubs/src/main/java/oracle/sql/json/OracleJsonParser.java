/*
 * Stand-in for oracle.sql.json.OracleJsonParser: a pull parser over a JSON tree.
 */
package oracle.sql.json;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

public interface OracleJsonParser extends AutoCloseable {

    enum Event {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, KEY_NAME, VALUE_STRING, VALUE_DECIMAL, VALUE_DOUBLE,
        VALUE_FLOAT, VALUE_TRUE, VALUE_FALSE, VALUE_NULL, VALUE_BINARY, VALUE_TIMESTAMP, VALUE_DATE,
        VALUE_TIMESTAMPTZ, VALUE_INTERVALDS, VALUE_INTERVALYM
    }

    boolean hasNext();

    Event next();

    /** The key of KEY_NAME, the text of a string or interval value. */
    String getString();

    double getDouble();

    OracleJsonValue getValue();

    LocalDateTime getLocalDateTime();

    OffsetDateTime getOffsetDateTime();

    /** After START_OBJECT: skips to after its END_OBJECT. */
    void skipObject();

    @Override
    void close();
}
