/*
 * Hands out ImmutableSet builders; empty() builds from a fresh one, giving a new empty set on each
 * call.
 */
package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableSet}s.
 */
public class Sets<T> {

    public ImmutableSet.Builder<T> builder() {
        return new ImmutableSet.Builder<>();
    }

    public ImmutableSet<T> empty() {
        return builder().build();
    }
}
