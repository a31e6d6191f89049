/*
 * Wraps another Resources so that paths are resolved below a base folder. The Builder normalises
 * the base once and ends it with '/', and get normalises each path the same way before adding the
 * base; a path whose '..' climbs above its own start gives null and never reaches the wrapped
 * Resources.
 */
package oracle.dbtools.common.resources;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The resources of another {@link Resources} below a base folder. Paths are
 * normalised, so {@code a/../b/c} finds {@code b/c}, and cannot climb above
 * the base.
 */
public final class ResourcesContainer implements Resources {
    private final Resources resources;
    private final String base;

    private ResourcesContainer(Resources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(Resources resources) {
        return new Builder(resources);
    }

    @Override
    public Resource get(String path) {
        String normalised = normalise(path);
        return normalised == null ? null : resources.get(base + normalised);
    }

    /**
     * Turns backslashes into '/', drops empty and '.' segments, and lets '..' remove the last kept
     * one; "a/../b/./c" gives "b/c", while "../x" has nothing to remove and gives null.
     */
    private static String normalise(String path) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            } else if ("..".equals(segment)) {
                if (segments.pollLast() == null) {
                    return null;
                }
            } else {
                segments.addLast(segment);
            }
        }
        return String.join("/", segments);
    }

    public static final class Builder {
        private final Resources resources;
        private String base = "";

        private Builder(Resources resources) {
            this.resources = resources;
        }

        /**
         * @param base the folder the paths are relative to
         */
        public Builder base(String base) {
            String normalised = normalise(base);
            // A base that normalises to nothing or climbs too far becomes "", so paths get no
            // leading '/'.
            this.base = normalised == null || normalised.isEmpty() ? "" : normalised + "/";
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
