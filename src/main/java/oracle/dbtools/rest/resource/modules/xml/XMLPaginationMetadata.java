package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * The paging of an XML module's handler: the module's page size, the strategy of the handler's generator.
 */
class XMLPaginationMetadata extends PaginationMetadataImpl {
    /** The page size of a module that sets none. */
    static final int DEFAULT_PAGE_SIZE = 25;

    XMLPaginationMetadata(XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators generators) {
        // A module without pageSize gets pages of 25 rows, while any value that is set, including
        // 0, is used as is. The paging strategy is looked up by the handler's source type.
        super(module.pageSize() == null ? DEFAULT_PAGE_SIZE : module.pageSize(), generators.pagination(handler.type()));
    }
}
