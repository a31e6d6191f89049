package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableMultiMap}s.
 */
public class MultiMaps {

    public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
        return new ImmutableMultiMap.Builder<>(false);
    }

    /** A builder whose (String) keys that differ only in case are one key. */
    public <K, V> ImmutableMultiMap.Builder<K, V> caseInsensitiveBuilder() {
        // Keys must then be Strings; other key types fail with ClassCastException.
        return new ImmutableMultiMap.Builder<>(true);
    }
}
