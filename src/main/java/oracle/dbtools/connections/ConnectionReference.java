package oracle.dbtools.connections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored form of a connection: the name of the connection class and its key/value pairs.
 */
@SuppressWarnings("rawtypes")
public final class ConnectionReference implements Iterable<ReferencePair> {

    /**
     * Collects the pairs of a reference; a later pair with the same key replaces the earlier one.
     */
    public static final class ReferenceBuilder {
        private final String className;
        /**
         * Keeps the order in which keys were first added.
         */
        private final Map<String, ReferencePair> pairs = new LinkedHashMap<>();

        public ReferenceBuilder(String className) {
            this.className = className;
        }

        public ReferenceBuilder addValue(ReferencePair<?> pair) {
            // A replaced key keeps its original position. Example: adding a, b, then a again
            // iterates as a, b, with the new a.
            pairs.put(pair.getKey(), pair);
            return this;
        }

        public ConnectionReference build() {
            // The reference copies the map, so pairs added to the builder after build do not reach
            // references already built.
            return new ConnectionReference(className, pairs);
        }
    }

    private final String className;
    private final Map<String, ReferencePair> pairs;

    private ConnectionReference(String className, Map<String, ReferencePair> pairs) {
        this.className = className;
        // Copied so that the builder and the reference never share a map.
        this.pairs = new LinkedHashMap<>(pairs);
    }

    /**
     * @return the pair stored under the key, or null
     */
    public ReferencePair get(String key) {
        return pairs.get(key);
    }

    @Override
    public Iterator<ReferencePair> iterator() {
        return pairs.values().iterator();
    }

    @Override
    public String toString() {
        // Example: class C with keys a and b prints "C[a, b]". Values are left out.
        return className + pairs.keySet();
    }
}
