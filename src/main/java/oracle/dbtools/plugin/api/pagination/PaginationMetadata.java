package oracle.dbtools.plugin.api.pagination;

/**
 * The paging of a resource: its strategy and the number of rows of a page.
 */
public interface PaginationMetadata {
    /**
     * For resources that are not paged; the limit is 0 because no page size applies.
     */
    PaginationMetadata NOT_PAGINATED = new PaginationMetadata() {
        @Override
        public long limit() {
            return 0;
        }

        @Override
        public PaginationStrategy type() {
            return PaginationStrategy.NOT_PAGINATED;
        }
    };

    /** @return the rows of a page */
    long limit();

    PaginationStrategy type();
}
