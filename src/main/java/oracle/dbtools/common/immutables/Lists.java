/*
 * Hands out ImmutableList builders; empty() builds from a fresh one, giving a new empty list on
 * each call.
 */
package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableList}s.
 */
public class Lists<T> {

    public ImmutableList.Builder<T> builder() {
        return new ImmutableList.Builder<>();
    }

    public ImmutableList<T> empty() {
        return builder().build();
    }
}
