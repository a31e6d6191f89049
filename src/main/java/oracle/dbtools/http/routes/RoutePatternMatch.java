package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A path matched by a {@link RoutePattern}: the values of its variables.
 */
public interface RoutePatternMatch {
    /** @return the decoded values of the pattern's variables */
    MultiMap<String, String> parameters();
}
