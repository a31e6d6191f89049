/*
 * Holds two values of independent types, fixed at creation; neither value is checked, so either
 * may be null.
 */
package oracle.dbtools.common.util;

/**
 * Two values.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Only way to create a pair, since the constructor is private.
     */
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }
}
