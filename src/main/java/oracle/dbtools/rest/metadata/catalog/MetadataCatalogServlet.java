/*
 * Serves the Metadata Catalog as a read-only, paged list of the published GET services found in
 * ords_metadata.user_ords_services, ordered by base path and pattern. The constructor passes the
 * base class a timer, the pagination helper and a collection built with no metadata, no editing,
 * 25 items per page and a ConcreteResource item filter over the route patterns. It also wraps the
 * catalog query once with item-offset pagination. collectionQuery then binds that stored statement
 * to the injected connection.
 */
package oracle.dbtools.rest.metadata.catalog;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * {@code HttpServlet} backing the Metadata Catalog collection.
 * 
 * @see CatalogServletBase
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/metadata-catalog/"))
@PageSize(25)
public class MetadataCatalogServlet extends CatalogServletBase {
    /**
     * Connection injected under the name "ords"; collectionQuery always runs against it.
     */
    private final Connection conn;
    private final JDBCStatements jdbc;
    /**
     * Paginated form of CANDIDATES, built once in the constructor and reused for every collection
     * query.
     */
    private final Statement stmt;
    // published GET services, ordered by route
    private static final String CANDIDATES = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ name, base_path, pattern, source_type from ords_metadata.user_ords_services where method = 'GET' and status = 'PUBLISHED' order by base_path, pattern";

    @Inject
    MetadataCatalogServlet(@Named("ords") Connection conn,
                         JDBCStatements jdbc,
                         Statements stmts,
                         ExecutionTimers timers,
                         ResourceModulePatterns routes,
                         JDBCPagination pagination,
                         JDBCCollectionResources resources)
    {
        // PAGING and METADATA_CATALOG are declared further down, but they are static and
        // initialised before any instance exists, so they are already set here; the collection
        // page size comes from PAGING.limit(), which is 25.
        super(timers.timer(METADATA_CATALOG),
              pagination,
              PAGING,
              resources.collection()

                       .hasMetadata(false)
                       .editable(false)
                       .pageSize(PAGING.limit())
                       .itemFilter(new ConcreteResource(routes))
                       .build());
        this.conn = conn;
        this.jdbc = jdbc;
        Statement stmt =
                stmts.query()
                     .append(CANDIDATES)
                     .build();
        // The plain statement is only an intermediate; only the version wrapped by the pagination
        // helper for the PAGING strategy is kept.
        this.stmt = pagination.paginate(stmt, PAGING);
    }

    @Override
    protected BindableQuery collectionQuery() throws SQLException {
        // Pairs the shared paginated statement with the connection to give the base class a query
        // it can bind.
        return jdbc.query(this.conn, this.stmt);
    }

    private static final TimingPoint METADATA_CATALOG =
            new TimingPoint(TimingPoint.FINE_TIMING, "Metadata Catalog");
    private static final PaginationMetadata PAGING = 
            new PaginationMetadataImpl(25L, PaginationStrategy.ITEM_OFFSET);

    private static final long serialVersionUID = 9034532084542042569L;
}
