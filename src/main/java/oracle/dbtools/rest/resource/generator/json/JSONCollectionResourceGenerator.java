/*
 * Registers the JSON collection generator under the name "json/collection" with item-offset
 * pagination. All request handling is inherited from JSONResourceGeneratorBase and configured here
 * with ResourceType.COLLECTION. The same name is the one EntityTagGenerator injects to compute
 * entity tags, so changes to this output also change those tags. The description example shows a
 * column aliased as "$.id".
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Generates RESTful JSON collection resources.
 *
 */
@Provides
@Named("json/collection")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_COLLECTION_LABEL"),
                              description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_COLLECTION_DESCRIPTION"),
                              example = "select e.empno \"$.id\", e.ename from emp e")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class JSONCollectionResourceGenerator
    extends
    JSONResourceGeneratorBase
    implements
    ResourceGenerator {

    /**
     * Defines a constructor for use by DI.
     *
     * @param jdbc JDBC resources.
     * @param resources The collection resource generator.
     * @param pagination The pagination support.
     * @param sqlDeps Provides the SQL dependency manager.
     */
    @Inject
    public JSONCollectionResourceGenerator(
        JDBCResources jdbc,
        JDBCCollectionResources resources,
        Pagination pagination,
        ResourceGeneratorSQLDependencies sqlDeps) {
        // The dependencies are passed through unchanged. The COLLECTION type is what distinguishes
        // this generator from JSONItemResourceGenerator, which passes ResourceType.ITEM with the
        // same kinds of dependencies.
        super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
    }
}
