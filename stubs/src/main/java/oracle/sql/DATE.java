/*
 * Stand-in for Oracle's JDBC value type oracle.sql.DATE: a value of the Oracle DATE (date and time to the second).
 */
package oracle.sql;

import java.time.LocalDateTime;

public class DATE extends Datum {

    public DATE(LocalDateTime value) {
        // Fractions of a second are kept here, though an Oracle DATE holds whole seconds only.
        super(value);
    }
}
