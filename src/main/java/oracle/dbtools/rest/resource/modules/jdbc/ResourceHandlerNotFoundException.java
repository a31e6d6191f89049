package oracle.dbtools.rest.resource.modules.jdbc;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The handler a route chose is not (or no longer) defined in a published module: 404.
 */
class ResourceHandlerNotFoundException extends NotFoundException {
    private static final long serialVersionUID = 1L;

    ResourceHandlerNotFoundException(RoutePattern pattern, Number handlerId) {
        // The handler id and the route pattern are kept only in the cause, for logs. The exception
        // adds no message of its own.
        initCause(new IllegalStateException("no published handler " + handlerId + " for " + pattern));
    }
}
