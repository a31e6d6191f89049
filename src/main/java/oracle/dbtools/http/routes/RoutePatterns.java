package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates {@link RoutePattern}s.
 */
@Provides
public class RoutePatterns {

    /** A path pattern with {@code :name} and {@code *} variables. */
    public RoutePattern routePattern(String pattern) {
        // Not strict, so braces are not checked for balance. The priority is 0.
        return new RoutePattern(pattern, 0, false);
    }

    /**
     * A URI template with {@code {name}} variables and an optional query part.
     *
     * @throws IllegalArgumentException when the template is malformed
     */
    public RoutePattern uriTemplate(String template, int priority) {
        // Strict adds the brace balance check.
        return new RoutePattern(template, priority, true);
    }
}
