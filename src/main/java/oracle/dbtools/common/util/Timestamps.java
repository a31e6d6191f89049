package oracle.dbtools.common.util;

import java.sql.Timestamp;
import java.time.Instant;

/**
 * Writes times as ISO-8601 text in UTC, such as
 * {@code 2024-01-31T12:00:00.5Z}.
 */
public final class Timestamps {
    private Timestamps() {
    }

    public static String toString(Timestamp timestamp) {
        // Nanoseconds are kept. Instant.toString writes the fraction in groups of three digits and
        // leaves it out when it is zero, so the length of the text varies.
        return timestamp.toInstant().toString();
    }

    /**
     * @param millis milliseconds since 1970-01-01T00:00:00Z
     */
    public static String toString(long millis) {
        // Negative millis give times before 1970.
        return Instant.ofEpochMilli(millis).toString();
    }
}
