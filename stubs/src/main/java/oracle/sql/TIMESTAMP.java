/*
 * Stand-in for Oracle's JDBC value type oracle.sql.TIMESTAMP: a value of the Oracle TIMESTAMP.
 */
package oracle.sql;

import java.time.LocalDateTime;

public class TIMESTAMP extends Datum {

    public TIMESTAMP(LocalDateTime value) {
        super(value);
    }
}
