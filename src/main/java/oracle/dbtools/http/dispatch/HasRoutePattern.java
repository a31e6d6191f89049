package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * A dispatch score that comes from a matched route pattern.
 */
public interface HasRoutePattern {
    RoutePattern pattern();
}
