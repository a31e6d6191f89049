/*
 * Stand-in for Oracle's JDBC value type oracle.sql.TIMESTAMPTZ: a value of the Oracle TIMESTAMP WITH TIME ZONE.
 */
package oracle.sql;

import java.time.OffsetDateTime;

public class TIMESTAMPTZ extends Datum {

    public TIMESTAMPTZ(OffsetDateTime value) {
        super(value);
    }
}
