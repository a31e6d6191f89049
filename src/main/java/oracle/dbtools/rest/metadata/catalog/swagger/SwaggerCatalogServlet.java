/*
 * Serves the root of the Open API catalog. A GET lists, a page at a time, the published modules
 * together with modules that have published services over objects, using the paginated union query
 * that collectionQuery hands to CatalogServletBase. A POST from an authenticated user takes a
 * Swagger definition as the request body and returns the SQL script that SwaggerImport produces
 * from it. An empty body, or any failure while importing or writing the script, ends in a 400 Bad
 * Request.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.swagger.SwaggerImport;

/**
 * The Open API Catalog servlet lists the published modules and
 * objects of the &quot;Open API Catalog&quot; collection and
 * converts a posted Swagger definition into a SQL script.
 * 
 *
 */
@Provides(HttpServlet.class)
@Dispatches({
    // Matches only the catalog root path, with its trailing slash.
    @PathTemplate("/open-api-catalog/")
})
@PageSize(25)
@Accepts({"application/openapi+json", "application/vnd.oai.openapi+json;version=3.0", "application/json"})
public class SwaggerCatalogServlet extends CatalogServletBase {

    /**
     * Creates an instance of an &quot;Open API Catalog&quot;
     * servlet using the producers/injectors from the 
     * {@link oracle.dbtools.rest.metadata.catalog.swagger}  
     * package.
     */
    @Inject
    SwaggerCatalogServlet(@Named("ords")        Connection      conn,
                        JDBCStatements        jdbc,
                        Statements            stmts,
                        ExecutionTimers       timers,
                        JDBCPagination        pagination,
                        JDBCCollectionResources resources,
                        IOStreams streams) {
        // The collection passed to the base class has no metadata, is not editable, filters its
        // items through SwaggerResource, and takes its page size from PAGING.
        super(timers.timer(METADATA_CATALOG), pagination, PAGING, resources.collection().hasMetadata(false).editable(false).itemFilter(new SwaggerResource())
              .pageSize(PAGING.limit()).build());
        this.conn  = conn;
        this.jdbc  = jdbc;
        Statement stmt   = stmts.query()
            .append(MODULES_AND_OBJECTS)
            .build();
        // Wraps the union query in the offset pagination described by PAGING, so each listing
        // fetches one page rather than every row.
        this.stmt  = pagination.paginate(stmt, PAGING);
        this.streams = streams;
    }

    @Override
    protected BindableQuery collectionQuery() throws SQLException {
    	// Returns a new bindable query over the paginated statement on the injected "ords"
    	// connection each time the base class asks for the collection.
    	return jdbc.query(conn, stmt);
    }
    
    // Only POST requires an authenticated user; no privilege is declared here for GET.
    @Override
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
        // Reads the whole request body into one string before anything is validated.
        String swaggerDef = streams.asString(req.getInputStream());
        
        // Only a null or zero-length body is rejected here; a body of whitespace goes on to the
        // import and fails there if it is not a valid definition.
        if(swaggerDef == null || "".equals(swaggerDef)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "EmptyPayload", "")));
        }
        // A new importer is created for each request rather than injected.
        SwaggerImport _import = new SwaggerImport();
        try {
            String result = _import.importSwagger(swaggerDef);

            // The content type is set before any bytes are copied, so it goes out with the
            // headers.
            resp.setContentType(ContentTypes.SQL.mediaType());
            streams.copy(StreamCopy.toInputStream(result),
                         resp.getOutputStream());
            resp.setStatus(HttpServletResponse.SC_OK);
            // Commits the response so the script is sent before doPost returns.
            resp.flushBuffer();
        } catch(Exception nex) {
            // Every Exception from the import or from writing the output, IOException included, is
            // reported as the same 400 InvalidFormatException.
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "InvalidFormatException", "")));
        }
    }
    
    /*----------------------------------------------------------------*
     * Attributes
     *----------------------------------------------------------------*/
    private final Connection                      conn;
    private final JDBCStatements                  jdbc;
    private final Statement stmt;
    
    private final IOStreams streams;

    /*----------------------------------------------------------------*
     * Constants
     *----------------------------------------------------------------*/
    private static final TimingPoint       METADATA_CATALOG      = new TimingPoint(TimingPoint.FINE_TIMING, "Open-API Catalog");
    // UNION merges published modules with modules that own published services over objects and
    // drops duplicate rows, so a module found both ways with the same id, name and path is listed
    // once; uri_prefix is aliased to base_path so both branches share the column names id, name
    // and base_path.
    private static final String            MODULES_AND_OBJECTS = "select id, name, uri_prefix base_path from ORDS_METADATA.user_ords_modules where status = 'PUBLISHED' " +
    													   "UNION select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ distinct s.module_id id, s.name, s.base_path " +
    													   "from ORDS_METADATA.user_ords_services s, ORDS_METADATA.user_ords_objects m where s.module_id = m.id " +
    													   "AND s.status = 'PUBLISHED'";
    private static final long serialVersionUID = -5436168166101826043L;
	// Declared last, but being static it is set when the class initialises, before the constructor
	// reads it for the page size and the pagination of the query.
	private static final PaginationMetadata     PAGING                = new PaginationMetadataImpl(25L, PaginationStrategy.ITEM_OFFSET);
}
