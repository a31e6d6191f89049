/*
 * Serves a GET on a catalog by running the subclass's query with paging binds and passing the rows
 * to the collection resource, which writes the response. Each request is timed. The four
 * collaborators are fixed at construction and shared by all requests.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.CollectionResource;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * A catalog: a paged JSON collection of the rows of a query.
 */
public abstract class CatalogServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient ExecutionTimer timer;
    private final transient JDBCPagination pagination;
    private final transient PaginationMetadata paging;
    private final transient CollectionResource<ResultSet> collection;

    protected CatalogServletBase(ExecutionTimer timer, JDBCPagination pagination, PaginationMetadata paging,
            CollectionResource<ResultSet> collection) {
        this.timer = timer;
        this.pagination = pagination;
        this.paging = paging;
        this.collection = collection;
    }

    /** @return the catalog's query, paged (its paging binds are set from the request) */
    protected abstract BindableQuery collectionQuery() throws SQLException;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ExecutionTiming timing = timer.start();
        // The paging values come from the request and the paging metadata. Try-with-resources
        // closes the result set first, then the query, and both close before the timing stops.
        try (BindableQuery query = collectionQuery().bind(pagination.paginationParameters(paging, request));
                ResultSet rs = query.executeQuery()) {
            collection.generate(request, response, rs);
        } catch (SQLException e) {
            // handle turns the SQL error into an exception, which is thrown from here.
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // Placed in finally, so the timing stops whether the query succeeds or fails.
            timing.stop();
        }
    }
}
