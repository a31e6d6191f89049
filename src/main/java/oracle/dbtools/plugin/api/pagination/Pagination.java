package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the page a request asks for.
 */
public interface Pagination {
    /** @return the offset of the first row of the requested page */
    long offset(PaginationMetadata pagination, HttpServletRequest request);

    /** @return the number of rows of the requested page */
    long limit(PaginationMetadata pagination, HttpServletRequest request);
}
