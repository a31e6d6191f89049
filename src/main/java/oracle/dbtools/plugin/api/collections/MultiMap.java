package oracle.dbtools.plugin.api.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds several values under one key, in the order they were added.
 */
public interface MultiMap<K, V> {
    /**
     * Each key appears once, however many values it holds.
     */
    Set<K> keySet();

    /** @return the values under the key, empty when there are none */
    Collection<V> values(K key);

    /** @return the first value under the key, or null */
    V get(K key);

    /** @return every key and value pair, in order */
    Collection<Map.Entry<K, V>> entries();
}
