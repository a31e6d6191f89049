package oracle.dbtools.raptor.datatypes.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A program (procedure or function, standalone or in a package) and its signatures by overload.
 */
public final class ProgMetadata {
    /**
     * Insertion order, so the first signature is the first overload read. A null key holds a
     * program that is not overloaded.
     */
    private final Map<Integer, SigMetadata> signatures = new LinkedHashMap<>();

    /** Names a program: its owner, its package (or null) and its name. */
    public static final class ProgIdentifier {
        private final String owner;
        private final String packageName;
        private final String name;

        ProgIdentifier(String owner, String packageName, String name) {
            this.owner = owner;
            this.packageName = packageName;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProgIdentifier && Objects.equals(owner, ((ProgIdentifier) o).owner)
                    && Objects.equals(packageName, ((ProgIdentifier) o).packageName)
                    && Objects.equals(name, ((ProgIdentifier) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(owner, packageName, name);
        }

        @Override
        public String toString() {
            // E.g. HR, null, P gives HR.P; HR, PK, P gives HR.PK.P.
            return owner + "." + (packageName == null ? "" : packageName + ".") + name;
        }
    }

    SigMetadata signature(Integer overload) {
        return signatures.computeIfAbsent(overload, o -> new SigMetadata());
    }

    /** @return the signature of the overload; for null, the first */
    public SigMetadata getSignature(Integer overload) {
        // Null does not look up the null key. It takes the first signature, and throws
        // NoSuchElementException when there is none. An unknown overload gives null.
        return overload == null ? signatures.values().iterator().next() : signatures.get(overload);
    }
}
