/*
 * Presents a read-only, insertion-ordered set over a LinkedHashSet copied when the Builder builds.
 * Size and contains go straight to that set, so lookups hash instead of scanning.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot be changed. It keeps the order its elements were added
 * in.
 */
public final class ImmutableSet<T> extends AbstractSet<T> {
    private final Set<T> elements;

    private ImmutableSet(Set<T> elements) {
        this.elements = Collections.unmodifiableSet(elements);
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    /**
     * Gathers the elements of an {@link ImmutableSet}; null elements are
     * skipped.
     */
    public static final class Builder<T> {
        private final LinkedHashSet<T> elements = new LinkedHashSet<>();

        Builder() {
        }

        public Builder<T> add(T element) {
            // An element equal to one already held is ignored and the earlier one keeps its
            // position: adding b, a, b yields [b, a].
            if (element != null) {
                elements.add(element);
            }
            return this;
        }

        public Builder<T> add(Iterable<? extends T> more) {
            // A null iterable counts as empty.
            if (more != null) {
                for (T element : more) {
                    add(element);
                }
            }
            return this;
        }

        public ImmutableSet<T> build() {
            // Copies, so later adds to the builder leave the built set alone.
            return new ImmutableSet<>(new LinkedHashSet<>(elements));
        }
    }
}
