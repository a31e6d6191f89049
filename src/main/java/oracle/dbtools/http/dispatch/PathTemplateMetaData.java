/*
 * Holds one route pattern and an immutable map from upper-cased method name to MethodMetaData,
 * filled by Builder.add. Lookups through method(String) upper-case the name and let HEAD fall back
 * on GET.
 */
package oracle.dbtools.http.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * A route pattern and the methods answered there.
 */
public final class PathTemplateMetaData {
    private final RoutePattern pattern;
    private final Map<String, MethodMetaData> methods;

    private PathTemplateMetaData(Builder b) {
        this.pattern = b.pattern;
        // Map.copyOf makes the map unmodifiable. The builder's insertion order is not kept.
        this.methods = Map.copyOf(b.methods);
    }

    public static Builder builder(RoutePattern pattern) {
        return new Builder(pattern);
    }

    public RoutePattern pattern() {
        return pattern;
    }

    /** @return the method's metadata (HEAD falls back on GET), or null */
    public MethodMetaData method(String method) {
        MethodMetaData found = methods.get(method.toUpperCase());
        // An explicit HEAD entry wins. Otherwise a HEAD request on a template that has only GET
        // gets GET's metadata, and any other missing method gets null.
        return found == null && "HEAD".equalsIgnoreCase(method) ? methods.get("GET") : found;
    }

    public Map<String, MethodMetaData> methods() {
        return methods;
    }

    public static final class Builder {
        private final RoutePattern pattern;
        private final Map<String, MethodMetaData> methods = new LinkedHashMap<>();

        Builder(RoutePattern pattern) {
            this.pattern = pattern;
        }

        public Builder add(MethodMetaData method) {
            // A second method with the same name replaces the first, since entries are keyed by
            // the already upper-cased name.
            methods.put(method.method(), method);
            return this;
        }

        /** The module readers give it; the dispatch does not use it. */
        public Builder authScheme(HTTPAuthenticationScheme authScheme) {
            // The argument is dropped and nothing is stored.
            return this;
        }

        public PathTemplateMetaData build() {
            return new PathTemplateMetaData(this);
        }
    }
}
