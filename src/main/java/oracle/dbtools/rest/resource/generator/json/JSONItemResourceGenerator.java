package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Generates RESTful JSON item resources.
 *
 */
@Provides
@Named("json/item")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_ITEM_LABEL"),
                              description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_ITEM_DESCRIPTION"),
                              example = "select e.empno \"$.id\", e.* from emp e where e.empno = :id")
public class JSONItemResourceGenerator
    extends
    JSONResourceGeneratorBase
    implements
    ResourceGenerator {

    /**
     * Defines a constructor for use by DI.
     *
     * @param jdbc JDBC resources.
     * @param resources The item resource generator.
     * @param pagination The pagination strategy.
     * @param sqlDeps Provides the SQL dependency manager.
     */
    @Inject
    JSONItemResourceGenerator(
        JDBCResources jdbc,
        JDBCCollectionResources resources,
        Pagination pagination,
        ResourceGeneratorSQLDependencies sqlDeps) {
        // Uses the same JDBCCollectionResources as the collection generator and differs only in
        // passing ResourceType.ITEM. Unlike the collection generator, it declares no pagination
        // strategy.
        super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
    }
    
    /**
     * The label for the resource generator.
     */
    private static final Translatable LABEL = new TranslatableMessage(
        ResourceGeneratorMessages.class, 
        "JSON_ITEM_LABEL", 
        "JSON Collection Item Query");
}
