/*
 * Holds a fixed pair of page size and paging strategy, both set by the constructor, for the
 * pagination code to read.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * A page size and a paging strategy.
 */
public class PaginationMetadataImpl implements PaginationMetadata {
    private final long limit;
    private final PaginationStrategy type;

    public PaginationMetadataImpl(long limit, PaginationStrategy type) {
        this.limit = limit;
        this.type = type;
    }

    @Override
    public long limit() {
        return limit;
    }

    @Override
    public PaginationStrategy type() {
        return type;
    }

    @Override
    public String toString() {
        // Prints the strategy then the limit, e.g. PAGE_OFFSET with 25 gives "PAGE_OFFSET 25".
        return type + " " + limit;
    }
}
