/*
 * Stand-in for Oracle's JDBC value type oracle.sql.TIMESTAMPLTZ: a value of the Oracle TIMESTAMP WITH LOCAL TIME ZONE, in the session time zone.
 */
package oracle.sql;

import java.time.LocalDateTime;

public class TIMESTAMPLTZ extends Datum {

    public TIMESTAMPLTZ(LocalDateTime value) {
        super(value);
    }
}
