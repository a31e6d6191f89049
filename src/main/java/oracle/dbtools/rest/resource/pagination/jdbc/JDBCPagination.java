package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Pages a query: appends {@code OFFSET :ords$offset ROWS FETCH NEXT :ords$limit ROWS ONLY} (so the query may
 * select a column twice, which an inline view would not allow) and takes the
 * values from the request: {@code offset} and {@code limit} (at most the page size) for item offsets,
 * {@code page} (from 0) for page offsets. One row more than the page is fetched, so that the caller knows whether
 * there are more.
 */
@Provides
public class JDBCPagination implements Pagination {
    public static final String OFFSET = "ords$offset";
    public static final String LIMIT = "ords$limit";

    /** @return the statement paged, or the statement itself when the resource is not paginated */
    public Statement paginate(Statement statement, PaginationMetadata pagination) {
        // Null metadata or NOT_PAGINATED leaves the statement as is, with no paging binds.
        if (pagination == null || pagination.type() == PaginationStrategy.NOT_PAGINATED) {
            return statement;
        }
        // Appended rather than wrapped, so the query may select a column twice; the newline keeps
        // the clause out of a trailing line comment.
        return statement.modify().append("\noffset :" + OFFSET + " rows fetch next :" + LIMIT + " rows only")
                .parameter(OFFSET, Long.class).parameter(LIMIT, Long.class).build();
    }

    /** @return the values of the paging binds for the request: the offset and the page size plus one */
    public Map<String, Object> paginationParameters(PaginationMetadata pagination, HttpServletRequest request) {
        // One row past the page: a page size of 25 fetches 26, and a 26th row tells the caller
        // there are more.
        return Map.of(OFFSET, offset(pagination, request), LIMIT, limit(pagination, request) + 1);
    }

    @Override
    public long offset(PaginationMetadata pagination, HttpServletRequest request) {
        if (pagination.type() == PaginationStrategy.PAGE_OFFSET) {
            // Pages count from 0: page 2 with a page size of 25 starts at offset 50.
            return number(request, "page", 0) * pagination.limit();
        }
        // Every strategy but PAGE_OFFSET reads the offset parameter.
        return number(request, "offset", 0);
    }

    @Override
    public long limit(PaginationMetadata pagination, HttpServletRequest request) {
        // Only item offsets honour a limit parameter; 0 falls back to the page size and larger
        // values are capped: limit=100 with page size 25 gives 25.
        long limit = pagination.type() == PaginationStrategy.ITEM_OFFSET ? number(request, "limit", pagination.limit())
                : pagination.limit();
        return limit <= 0 ? pagination.limit() : Math.min(limit, pagination.limit());
    }

    private static long number(HttpServletRequest request, String name, long absent) {
        String value = request.getParameter(name);
        if (value == null || value.isEmpty()) {
            return absent;
        }
        try {
            // Surrounding spaces are ignored; a negative number gets the same 400 as text that is
            // not a number.
            long number = Long.parseLong(value.trim());
            if (number < 0) {
                throw new NumberFormatException(value);
            }
            return number;
        } catch (NumberFormatException e) {
            throw new BadRequestException(e, Reason.reason(name,
                    new TranslatableMessage("The " + name + " parameter must be a whole number not below 0")));
        }
    }
}
