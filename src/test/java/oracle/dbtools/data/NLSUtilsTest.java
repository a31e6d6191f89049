/*
 * Checks that NLSUtils takes each connection's session locale from the JVM default locale in force
 * when that connection opens. It then checks dates, timestamps, numbers, strings and nulls
 * formatted by that connection's settings, and how updateDefaults and setNullDisplay change them
 * for that connection. Both connections go to one H2 server on a free port. The default locale and
 * the server are restored in finally.
 */
package oracle.dbtools.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.jdbc.stub.Server;
import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

/** Per-connection NLS formatting: session language, date and timestamp masks, numbers, SQL literals, nulls. */
class NLSUtilsTest {

    @TempDir
    Path dir;

    @Test
    void formatsByTheConnectionsSettings() throws Exception {
        Locale before = Locale.getDefault();
        // GERMANY is the default when the first connection opens, and that session reports
        // Locale.GERMAN.
        Locale.setDefault(Locale.GERMANY);
        org.h2.tools.Server server = Server.start(0, dir.toString());
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/xe",
                "hr", "hr")) {
            assertEquals(Locale.GERMAN, NLSUtils.getNLSSessionLocale(conn));
            // The default changes before the second connection opens, and that connection reports
            // Locale.UK, so the locale is fixed when a connection is made.
            Locale.setDefault(Locale.US);
            Connection english = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/xe",
                    "hr", "hr");
            assertEquals(Locale.UK, NLSUtils.getNLSSessionLocale(english));

            DATE date = new DATE(LocalDateTime.of(2024, 1, 15, 14, 5, 9));
            assertEquals("15-JAN-24", NLSUtils.format(english, date));
            // 14:05:09.25 prints on the 12-hour clock as "02.05.09.250000 PM", with six fraction
            // digits.
            assertEquals("15-JAN-24 02.05.09.250000 PM",
                    NLSUtils.format(english, new TIMESTAMP(LocalDateTime.of(2024, 1, 15, 14, 5, 9, 250_000_000))));
            assertEquals("to_date('15-JAN-24', 'DD-MON-RR')", NLSUtils.toSql(english, date));
            // The single quote is doubled inside the SQL string literal.
            assertEquals("'O''Brien'", NLSUtils.toSql(english, "O'Brien"));
            // stripTrailingZeros turns 12.50 into 12.5, which is printed as is.
            assertEquals("12.5", NLSUtils.toSql(english, new BigDecimal("12.50").stripTrailingZeros()));

            // The new date mask and decimal separator apply to this connection only; afterwards
            // 3.25 prints as "3,25".
            NLSUtils.updateDefaults(english, Map.of(NLSUtils.NLS_DATE_FORM, "YYYY-MM-DD HH24:MI", NLSUtils.NLS_DEC_SEP, ","));
            assertEquals("2024-01-15 14:05", NLSUtils.getValue(english, date));
            assertEquals("3,25", NLSUtils.format(english, new BigDecimal("3.25")));
            assertEquals(',', NLSUtils.getDecimalSeparator(english));

            // The default null display is "(null)"; after setNullDisplay, "-" counts as null and a
            // null value prints as "-".
            assertEquals("(null)", NLSUtils.yieldNullDisplay(english, null));
            NLSUtils.setNullDisplay(english, "-");
            assertTrue(NLSUtils.isNullOrEquiv(english, "-"));
            assertEquals("-", NLSUtils.getValue(english, null));
            // Closed here because this connection is not in the try-with-resources.
            english.close();
        } finally {
            server.stop();
            Locale.setDefault(before);
        }
    }
}
