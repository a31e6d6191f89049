package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds maps that keep the order their keys were added in.
 */
public final class AssociativeArrays {
    private AssociativeArrays() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            // Adding a key again replaces its value but keeps its first position.
            entries.put(key, value);
            return this;
        }

        /**
         * @return the entries added, in order; the map cannot be changed
         */
        public Map<K, V> build() {
            // A copy, so later adds to the builder do not change maps already built.
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }
}
