package oracle.dbtools.common.util;

import java.util.Arrays;

/**
 * Small helpers for {@link Iterable}s.
 */
public final class Iterables {
    private Iterables() {
    }

    @SafeVarargs
    public static <T> Iterable<T> iterable(T... values) {
        // The returned list is backed by the array: it cannot grow, and changes to the array show
        // through it.
        return Arrays.asList(values);
    }

    /**
     * @return the text of each value, joined by the separator
     */
    public static String join(Iterable<?> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            // No separator comes before the first value or after the last. A first value with
            // empty text also adds none: joining "" and "a" with "," gives "a".
            if (joined.length() > 0) {
                joined.append(separator);
            }
            // A null value is written as "null".
            joined.append(value);
        }
        return joined.toString();
    }
}
