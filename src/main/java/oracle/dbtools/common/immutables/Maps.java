/*
 * Hands out ImmutableMap builders; empty() builds from a fresh one, giving a new empty map on each
 * call.
 */
package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableMap}s.
 */
public class Maps<K, V> {

    public ImmutableMap.Builder<K, V> builder() {
        return new ImmutableMap.Builder<>();
    }

    public ImmutableMap<K, V> empty() {
        return builder().build();
    }
}
