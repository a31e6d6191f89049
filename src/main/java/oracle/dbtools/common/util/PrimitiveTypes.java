package oracle.dbtools.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Converts between text and the plain value types.
 */
public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * @return the value as text; a timestamp in ISO-8601 UTC; null stays null
     */
    public static String string(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Timestamp) {
            // The timestamp goes through Instant so the text is in UTC rather than the local time
            // zone Timestamp.toString uses.
            return Timestamps.toString((Timestamp) value);
        }
        return value.toString();
    }

    /**
     * @return the value converted to the type: String, Boolean, the number
     *         types, Timestamp (from ISO-8601 text or milliseconds)
     * @throws IllegalArgumentException when the value cannot be converted
     */
    public static Object valueOf(Object value, Class<?> type) {
        // A value already of the type is returned as it is, with no trimming or reparsing.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // Every conversion below works from the trimmed text, so " 42 " becomes 42 as an Integer.
        String text = string(value).trim();
        try {
            if (type == String.class) {
                return text;
            } else if (type == Boolean.class) {
                // Only true or false, in any case, is accepted here. Boolean.valueOf alone would
                // turn any other text into false.
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException(text);
                }
                return Boolean.valueOf(text);
            } else if (type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == Long.class) {
                return Long.valueOf(text);
            } else if (type == Double.class) {
                return Double.valueOf(text);
            } else if (type == Float.class) {
                return Float.valueOf(text);
            } else if (type == BigInteger.class) {
                return new BigInteger(text);
            } else if (type == BigDecimal.class || type == Number.class) {
                // Number is answered with BigDecimal, so any numeric text converts without losing
                // digits.
                return new BigDecimal(text);
            } else if (type == Timestamp.class) {
                // A number is read as milliseconds since the epoch. Any other value must be an
                // ISO-8601 instant, such as one ending in Z.
                return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.from(Instant.parse(text));
            }
        } catch (RuntimeException e) {
            // Parse failures, including the IllegalArgumentException from the Boolean check, are
            // wrapped with the type name and the text.
            throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + text, e);
        }
        // Types not listed above end here, including wrapper types such as Short.
        throw new IllegalArgumentException("Cannot convert " + text + " to " + type.getName());
    }
}
