/*
 * Binds and runs the handler's query through JDBCResources, then hands the open result set to
 * LegacyQueryResource, which writes the response. When paging applies, the injected Pagination
 * turns the handler's paging settings and the request into a limit and an offset. Database errors
 * become response errors through ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;

/**
 * Runs a handler's query and writes its rows in the plain query format, paged as the handler's pagination says.
 */
public abstract class JSONQueryResourceGenerator implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final LegacyQueryResource generator;
    private final Pagination pagination;

    protected JSONQueryResourceGenerator(JDBCResources jdbc, LegacyQueryResource generator, Pagination pagination) {
        this.jdbc = jdbc;
        this.generator = generator;
        this.pagination = pagination;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PaginationMetadata paging = metadata.pagination();
        // A missing pagination counts as not paged, and then both limit and offset are passed as
        // 0.
        boolean paged = paging != null && paging.type() != PaginationStrategy.NOT_PAGINATED;
        // Both resources close when the block ends, the result set before the query, even if
        // writing fails.
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            generator.generate(request, response, rs, paged ? pagination.limit(paging, request) : 0,
                    paged ? pagination.offset(paging, request) : 0);
        } catch (SQLException e) {
            // handle returns the exception to throw, so every SQLException leaves as a mapped
            // error.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
