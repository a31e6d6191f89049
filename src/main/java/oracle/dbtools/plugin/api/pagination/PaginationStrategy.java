package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource's rows are split into pages.
 */
public enum PaginationStrategy {
    /** the request gives the offset of the first item and the number of items */
    ITEM_OFFSET,
    /** the request gives the number of the page */
    PAGE_OFFSET,
    /** all rows in one answer */
    NOT_PAGINATED
}
