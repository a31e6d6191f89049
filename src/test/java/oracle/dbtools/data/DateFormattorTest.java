/*
 * Drives DateFormattor for DATE, TIMESTAMP and TIMESTAMP WITH TIME ZONE columns, covering the
 * column DDL text, the to_date and to_timestamp literals, and Java date-time values. The literals
 * are run through a JDBC connection to an H2 server on a free port, so the database confirms the
 * values they produce. The first test sets the default locale to US and restores it, and stops the
 * server, in finally.
 */
package oracle.dbtools.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.data.formattors.DateFormattor;
import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.jdbc.stub.Server;

/** DDL, SQL literals and Java values of date columns; the literals run on the database stand-in. */
class DateFormattorTest {

    @TempDir
    Path dir;

    /**
     * Builds a column with only a name, a type and a format mask; nullability stays as Column sets
     * it unless changed.
     */
    private static Column column(String name, DataType type, String format) {
        Column c = new Column();
        c.setName(name);
        c.setType(type.toString());
        c.setFormat(format);
        return c;
    }

    @Test
    void formatsColumnsLiteralsAndJavaValues() throws Exception {
        Locale before = Locale.getDefault();
        // Fixes the default locale so that locale-dependent parsing and formatting give the same
        // results on any machine.
        Locale.setDefault(Locale.US);
        org.h2.tools.Server server = Server.start(0, dir.toString());
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/xe",
                "hr", "hr"); Statement st = conn.createStatement()) {
            DateFormattor f = new DateFormattor();
            // The connection is set before any formatting.
            f.setConnection(conn);
            Column hired = column("Hired", DataType.DATE, "YYYY-MM-DD");
            hired.setNullable(false);
            // The mixed-case name is double-quoted so its case is kept, and setNullable(false)
            // adds NOT NULL.
            assertEquals("\"Hired\" DATE NOT NULL", f.formatColumn(hired));
            assertEquals("to_date('2024-01-15', 'YYYY-MM-DD')", f.formatData("2024-01-15", hired));
            Column updated = column("UPDATED", DataType.TIMESTAMP, "YYYY-MM-DD HH24:MI:SS.FF");
            String literal = f.formatData("2024-01-15 10:20:30.5", updated);
            assertEquals("to_timestamp('2024-01-15 10:20:30.5', 'YYYY-MM-DD HH24:MI:SS.FF')", literal);
            // Both literals go in one select from dual; the DATE literal comes back as midnight
            // and the timestamp keeps its .5 seconds.
            try (ResultSet rs = st.executeQuery("select " + f.formatData("2024-01-15", hired) + ", " + literal + " from dual")) {
                rs.next();
                assertEquals("2024-01-15 00:00:00.0", rs.getTimestamp(1).toString());
                assertEquals("2024-01-15 10:20:30.5", rs.getTimestamp(2).toString());
            }
            // A null value becomes the keyword NULL, not a quoted string.
            assertEquals("NULL", f.formatData(null, hired));

            assertEquals("2024-01-15T00:00", f.formatDataForJava("2024-01-15", hired).toString());
            // The fraction .5 parses to 500 milliseconds, so the Java value prints as
            // 10:20:30.500.
            assertEquals("2024-01-15T10:20:30.500", f.formatDataForJava("2024-01-15 10:20:30.5", updated).toString());
            Column tz = column("AT", DataType.TIMESTAMPTZ, "YYYY-MM-DD HH24:MI:SS TZH:TZM");
            assertEquals("to_timestamp_tz('2024-01-15 10:20:30 +05:00', 'YYYY-MM-DD HH24:MI:SS TZH:TZM')",
                    f.formatData("2024-01-15 10:20:30 +05:00", tz));
            // The +05:00 offset in the value is kept in the Java result.
            assertEquals("2024-01-15T10:20:30+05:00", f.formatDataForJava("2024-01-15 10:20:30 +05:00", tz).toString());
            // no mask: the session's date format (DD-MON-RR)
            assertEquals("2024-01-15T00:00", f.formatDataForJava("15-JAN-24", column("D", DataType.DATE, null)).toString());
            assertEquals(Types.DATE, f.getSqlType("DATE"));
            assertEquals(-101, f.getSqlType(DataType.TIMESTAMPTZ.toString()));
        } finally {
            server.stop();
            Locale.setDefault(before);
        }
    }

    @Test
    void twelveHourClockWithoutMeridianKeepsTheHour() throws Exception {
        // With HH and no AM/PM marker in the mask, 07 stays 07:20 instead of being moved into the
        // afternoon.
        Column at = column("AT", DataType.DATE, "YYYY-MM-DD HH:MI");
        assertEquals("2024-01-15T07:20", new DateFormattor().formatDataForJava("2024-01-15 07:20", at).toString());
    }
}
