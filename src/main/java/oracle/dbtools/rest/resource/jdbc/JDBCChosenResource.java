package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * A handler defined in the database that matched a request: what its dispatcher knows of it.
 */
public interface JDBCChosenResource {
    RoutePattern pattern();

    /** @return the handler's id */
    Number id();

    Number moduleId();

    PaginationMetadata pagination();

    boolean editable();

    String sourceType();

    /** @return the start of the handler's source */
    String sourceHead();
}
