package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed. It keeps the order its entries were added in
 * and may hold null values.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> entries;

    private ImmutableMap(Map<K, V> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public V get(Object key) {
        // A null from get may mean a stored null value; containsKey tells it apart from an absent
        // key.
        return entries.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    /**
     * Gathers the entries of an {@link ImmutableMap}. Null values are kept, and
     * a key added again replaces the earlier value.
     */
    public static final class Builder<K, V> {
        private final LinkedHashMap<K, V> entries = new LinkedHashMap<>();

        Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public Builder<K, V> add(Map<? extends K, ? extends V> map) {
            // A null map is ignored rather than failing.
            if (map != null) {
                entries.putAll(map);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <K2 extends K, V2 extends V> ImmutableMap<K2, V2> build() {
            // The cast is unchecked: the target type picks K2 and V2, and no entry is checked
            // against them. Copying keeps later adds out of the built map.
            return new ImmutableMap<>((Map<K2, V2>) new LinkedHashMap<>(entries));
        }
    }
}
