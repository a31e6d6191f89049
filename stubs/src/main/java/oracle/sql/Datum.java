/*
 * Stand-in for Oracle's JDBC SQL value base type (oracle.sql.Datum): holds a date/time value of the Oracle types
 * DATE, TIMESTAMP, TIMESTAMP WITH TIME ZONE and TIMESTAMP WITH LOCAL TIME ZONE as java.time values.
 */
package oracle.sql;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

public abstract class Datum {

    private final Temporal value;

    protected Datum(Temporal value) {
        this.value = value;
    }

    public Timestamp timestampValue() {
        return value instanceof OffsetDateTime ? Timestamp.from(((OffsetDateTime) value).toInstant())
                : Timestamp.valueOf((LocalDateTime) value);
    }

    public String stringValue() {
        return value.toString();
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
