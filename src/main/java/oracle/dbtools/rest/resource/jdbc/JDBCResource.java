package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Loads the metadata of handlers defined in the database; the providers are asked in priority order.
 */
public interface JDBCResource {
    /** @return the handler's metadata, or null when this provider does not know the handler */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);
}
