/*
 * Each subclass fixes the resource type when it is constructed. service binds and runs the query,
 * then builds a collection or item writer from JDBCCollectionResources. It passes the writer the
 * handler's editable flag, its resource bundle and the fields to ignore, and lets it write the
 * result set. The query and result set are closed when writing ends, and SQLExceptions are mapped
 * by ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Runs a handler's query and writes its rows as a JSON collection (paged) or its first row as a JSON item.
 */
public abstract class JSONResourceGeneratorBase implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final JDBCCollectionResources resources;
    private final ResourceType type;

    protected JSONResourceGeneratorBase(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            ResourceType type, SQLDependencies sqlDependencies) {
        this.jdbc = jdbc;
        this.resources = resources;
        this.type = type;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only JDBC metadata carries fields to leave out of the output; with any other metadata,
        // no fields are ignored.
        Set<String> ignored = metadata instanceof JDBCResourceGeneratorMetadata
                ? ((JDBCResourceGeneratorMetadata) metadata).ignoredFields() : Set.of();
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            if (type == ResourceType.COLLECTION) {
                PaginationMetadata paging = metadata.pagination();
                // The page size is the fixed limit from the handler's pagination, not a value
                // taken from the request. It is 0 when there is no pagination or paging is off, so
                // a NOT_PAGINATED handler gets pageSize(0).
                long limit = paging == null || paging.type() == PaginationStrategy.NOT_PAGINATED ? 0 : paging.limit();
                resources.collection().editable(metadata.editable()).resourceBundle(metadata.resourceBundle())
                        .ignoreFields(ignored).pageSize(limit).build().generate(request, response, rs);
            } else {
                // Any type other than COLLECTION is written as an item, and the item writer takes
                // no page size.
                resources.item().editable(metadata.editable()).resourceBundle(metadata.resourceBundle())
                        .ignoreFields(ignored).build().generate(request, response, rs);
            }
        } catch (SQLException e) {
            // handle returns the exception to throw, so every SQLException leaves as a mapped
            // error.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
