package oracle.dbtools.common.util;

import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;

/**
 * Small helpers for maps.
 */
public final class Maps {
    private Maps() {
    }

    /**
     * @return an empty map that cannot be changed
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> empty() {
        // The unchecked cast lets the untyped empty map serve any key and value type. This holds
        // because nothing can be put into it.
        return Immutables.maps().empty();
    }
}
