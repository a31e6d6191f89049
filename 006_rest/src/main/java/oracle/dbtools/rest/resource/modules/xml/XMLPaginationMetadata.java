package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * The paging of an XML module's handler: the module's page size, the strategy of the handler's generator.
 */
class XMLPaginationMetadata implements PaginationMetadata {
    /** The page size of a module that sets none. */
    static final int DEFAULT_PAGE_SIZE = 25;
    private final long limit;
    private final PaginationStrategy type;

    XMLPaginationMetadata(XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators generators) {
        this.limit = module.pageSize() == null ? DEFAULT_PAGE_SIZE : module.pageSize();
        this.type = generators.pagination(handler.type());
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
        return type + " " + limit;
    }
}
