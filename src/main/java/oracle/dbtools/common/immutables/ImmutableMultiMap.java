/*
 * Maps each key to an ordered list of values and freezes the result. The Builder appends values
 * per key into either an insertion-ordered map or, for the case-insensitive kind, a TreeMap
 * ordered by String.CASE_INSENSITIVE_ORDER, whose keys therefore iterate sorted without regard to
 * case. build() copies every list into an unmodifiable one inside a new map of the same kind.
 * Lookups on the built map therefore stay case-insensitive, and the builder can go on changing
 * without touching it.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A {@link MultiMap} that cannot be changed. Keys keep the order they were first added in; a case-insensitive
 * multimap treats keys that differ only in case as one key (the first spelling is kept).
 */
public final class ImmutableMultiMap<K, V> implements MultiMap<K, V> {
    private final Map<K, List<V>> values;

    private ImmutableMultiMap(Map<K, List<V>> values) {
        this.values = values;
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public Collection<V> values(K key) {
        List<V> list = values.get(key);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    @Override
    public V get(K key) {
        List<V> list = values.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Collection<Map.Entry<K, V>> entries() {
        // Flattens in key order, then value order: a→[1,2] and b→[3] give (a,1), (a,2), (b,3).
        // Each call makes a new list.
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        values.forEach((k, list) -> list.forEach(v -> entries.add(new AbstractMap.SimpleImmutableEntry<>(k, v))));
        return entries;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder<K, V> {
        private final boolean caseInsensitive;
        private final Map<K, List<V>> values;

        @SuppressWarnings("unchecked")
        Builder(boolean caseInsensitive) {
            this.caseInsensitive = caseInsensitive;
            // Keys must be Strings here, since the comparator throws ClassCastException on any
            // other key. An existing key keeps its first spelling, so adding under Accept and then
            // ACCEPT files both values under Accept.
            this.values = caseInsensitive ? (Map<K, List<V>>) new TreeMap<String, List<V>>(String.CASE_INSENSITIVE_ORDER)
                    : new LinkedHashMap<>();
        }

        public Builder<K, V> add(K key, V value) {
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder<K, V> add(MultiMap<? extends K, ?> more) {
            for (Map.Entry<? extends K, ?> entry : more.entries()) {
                // The value cast is unchecked, so a value of the wrong type is not caught here and
                // surfaces only when a caller reads it.
                add(entry.getKey(), (V) entry.getValue());
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder<K, V> add(Map<? extends K, ?> more) {
            for (Map.Entry<? extends K, ?> entry : more.entrySet()) {
                add(entry.getKey(), (V) entry.getValue());
            }
            return this;
        }

        /** @return the first value under the key, or null */
        public V get(K key) {
            List<V> list = values.get(key);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        /** Replaces the values under the key with the one value. */
        public Builder<K, V> set(K key, V value) {
            // In a case-insensitive builder the remove matches any spelling, and the key is then
            // stored as spelled in this call. So set("ACCEPT", v) after add("Accept", x) leaves
            // ACCEPT→[v].
            values.remove(key);
            return add(key, value);
        }

        public Builder<K, V> remove(K key) {
            values.remove(key);
            return this;
        }

        public ImmutableMultiMap<K, V> build() {
            Map<K, List<V>> copy = caseInsensitive ? new Builder<K, V>(true).values : new LinkedHashMap<>();
            values.forEach((k, list) -> copy.put(k, Collections.unmodifiableList(new ArrayList<>(list))));
            return new ImmutableMultiMap<>(copy);
        }
    }
}
