/*
 * Presents a read-only list over a copy taken when the Builder builds. AbstractList derives
 * iteration, contains and equality from get and size, and rejects every change with
 * UnsupportedOperationException.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that cannot be changed.
 */
public final class ImmutableList<T> extends AbstractList<T> {
    private final List<T> elements;

    /**
     * Keeps the given list without copying, so the caller must pass one that nothing else holds,
     * as build() does.
     */
    ImmutableList(List<T> elements) {
        this.elements = elements;
    }

    @Override
    public T get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /**
     * Gathers the elements of an {@link ImmutableList}.
     */
    public static final class Builder<T> {
        private final ArrayList<T> elements = new ArrayList<>();

        Builder() {
        }

        public Builder<T> add(T element) {
            elements.add(element);
            return this;
        }

        public Builder<T> add(Iterable<? extends T> more) {
            for (T element : more) {
                elements.add(element);
            }
            return this;
        }

        public ImmutableList<T> build() {
            return new ImmutableList<>(new ArrayList<>(elements));
        }
    }
}
