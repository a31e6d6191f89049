/*
 * Serves a paginated JSON collection of a tabular object's rows. service swaps the incoming
 * metadata for the collection query built by ObjectStatements and hands that to the JSON base
 * class, which runs and renders it. The ITEM_OFFSET annotation selects offset-based paging.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Generates a collection resource for a JDBC-based tabular object.
 *
 */
@Provides
@Named("object/collection")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class ObjectCollectionGenerator extends JSONResourceGeneratorBase implements ResourceGenerator {

    /**
     * Builds the collection query from the object metadata.
     */
    private final ObjectStatements stmts;

    @Inject
    ObjectCollectionGenerator(
            JDBCResources jdbc,
            JDBCCollectionResources resources,
            Pagination pagination,
            ObjectStatements stmts,
            SQLDependencies sqlDeps
    ) {
        // COLLECTION tells the base class to render the result as a list of items rather than a
        // single item.
        super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (metadata instanceof JDBCTabularGeneratorMetadata) {
            JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
            // Reassigned so the base class receives the generated query metadata, not the raw
            // object description.
            metadata = stmts.collectionQuery(objectMetadata);
        } else {
            // Any metadata that is not tabular has no collection query, so it is refused.
            throw new IllegalArgumentException();
        }
        super.service(metadata, request, response);
    }

}
