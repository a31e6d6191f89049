/*
 * Serves one row of a table or view by its key. Every request first builds the item query, the
 * object's collection query narrowed to the key, and reads are handed to the base class with it.
 * For a write the method picks the insert or update from the object's statement generator, or
 * otherwise the generic delete, binds the request's values, runs the statement and commits. A
 * deletion is answered with the count of deleted rows; an insert or update is answered by running
 * the item query with the same values and writing the row. Constraint violations become 400 and
 * other SQL errors pass through ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatements;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * An item of a JDBC-based tabular object, by its key: GET answers it, PUT updates it, DELETE deletes it; a POST to
 * the collection inserts one. The statements come from the object's statement generator; a change is committed
 * and answered with the item (201 when created), a deletion with the rows deleted. The request's values are read
 * once, for the change and the item.
 */
@Provides
@Named("object/item")
public class ObjectItemGenerator extends JSONResourceGeneratorBase implements ResourceGenerator {

    /**
     * The connection used both for the change and for re-reading the row, and committed in
     * between.
     */
    private final Connection conn;
    private final JDBCResources jdbc;
    private final JDBCStatements jdbcStatements;
    private final JDBCResourceStatements resourceStatements;
    private final JDBCCollectionResources resources;
    private final JSONStreams json;
    private final ObjectStatements stmts;

    @Inject
    ObjectItemGenerator(
            Connection conn,
            JDBCResources jdbc,
            JDBCStatements jdbcStatements,
            JDBCResourceStatements resourceStatements,
            JDBCCollectionResources resources,
            Pagination pagination,
            JSONStreams json,
            ObjectStatements stmts,
            SQLDependencies sqlDeps
    ) {
        super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
        this.conn = conn;
        this.jdbc = jdbc;
        this.jdbcStatements = jdbcStatements;
        this.resourceStatements = resourceStatements;
        this.resources = resources;
        this.json = json;
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only tabular metadata carries the columns and key fields that the statement builders
        // read.
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            throw new IllegalArgumentException();
        }
        JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
        // Built before the method is checked because reads serve it directly and writes run it
        // afterwards to answer with the row.
        JDBCTabularGeneratorMetadata item = ObjectGenericStatements.GENERIC.itemQuery(stmts.collectionQuery(objectMetadata));
        String method = request.getMethod();
        if (HttpMethod.isRead(method)) {
            super.service(item, request, response);
            return;
        }
        ObjectStatementGenerator statements = objectMetadata.objectStatementGenerator();
        // Any method other than POST or PUT is treated as a delete here.
        JDBCTabularGeneratorMetadata change = "POST".equals(method) ? statements.insertItem(objectMetadata)
                : "PUT".equals(method) ? statements.updateItem(objectMetadata)
                : ObjectGenericStatements.GENERIC.deleteItem(objectMetadata);
        // Read once and used for both statements: the item query's key binds are named like those
        // of the change, since both come from ObjectGenericStatements.p.
        ImmutableMap<String, Object> parameters = jdbc.parameters(change, request);
        try {
            int rows;
            try (BindableCall call = jdbcStatements.call(conn, resourceStatements.call(change))) {
                call.bind(parameters);
                // Takes the update count of the first statement in the call.
                rows = call.execute().rowsAffected()[0];
                // The commit comes before the row check, so a change that hit no row is committed
                // as a no-op before the 404.
                conn.commit();
            }
            // No row matched the key, or the object has no key and the condition was 1 = 0.
            if (rows == 0) {
                throw new NotFoundException();
            }
            if ("DELETE".equals(method)) {
                response.setContentType(ContentTypes.JSON.mediaType());
                JSONWriter writer = json.jsonWriter(response.getWriter());
                writer.startObject();
                writer.propertyName("rowsDeleted");
                writer.value(rows);
                writer.endObject();
                writer.flush();
                return;
            }
            // The status must be set before the body is written; 201 for an insert, 200 for an
            // update.
            response.setStatus("POST".equals(method) ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK);
            // Re-reads the row as the database now holds it; if the query finds none,
            // Item.generate throws NotFoundException.
            try (BindableQuery query = jdbcStatements.query(conn, resourceStatements.query(item));
                    ResultSet rs = query.bind(parameters).executeQuery()) {
                resources.item().editable(true).build().generate(request, response, rs);
            }
        } catch (SQLIntegrityConstraintViolationException e) {
            throw IntegrityConstraintViolations.handle(e);
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
