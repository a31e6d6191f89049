/*
 * Serves GET for the relations of one item in a schema collection, in two forms chosen by the
 * path's last segment. "/starschema" goes to SchemaUtil.processTableDependenciesStarSchema, and
 * "/dependencies" goes to SchemaUtil.processTableDependencies. Both receive the connection,
 * request, response and the ":schema", ":collection" and ":item" path parameters, and write the
 * reply themselves. Without a connection a plain-text notice is written. Failures are logged and
 * go no further.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({ @PathTemplate(name = "meta_schemas_schema_collection_dependencies", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item/dependencies"),
        @PathTemplate(name = "meta_schemas_schema_collection_item_starschema", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item/starschema") })
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
/**
 * methadate on schema/collection (ex. table)/item (ex table name) level
 * <ul>
 * <li>/_sdw/modeler/metadata/schemas/:schema/:collection/:item/dependencies
 * <li>/_sdw/modeler/metadata/schemas/:schema/:collection/:item/starschema
 * </ul>
 */
public class MetadataSchemasSchemaCollectionItemDependencies extends HttpServlet {

    private final Connection conn;
    private final Logger log;
    private final PathTemplates pathTemplates;

    @Inject
    public MetadataSchemasSchemaCollectionItemDependencies(Connection conn, Logger log, PathTemplates pathTemplates) {
        this.conn = conn;
        this.log = log;
        this.pathTemplates = pathTemplates;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest ,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
            // An unmatched request, or a match with no template name, leaves this method with an
            // empty reply.
            if (matched == null || matched.name() == null) {
                return;
            }
            if (conn != null) {
                String url = request.getRequestURL().toString();
                if (url.endsWith("/")) {
                    // Trimming first keeps the suffix test correct when a trailing slash is
                    // present; for example, "…/item/starschema/" still ends with "/starschema"
                    // after trimming.
                    url = url.substring(0, url.length() - 1);
                }
                String schema = matched.parameters().get("schema");
                String col = matched.parameters().get("collection");
                String item = matched.parameters().get("item");
                // Only the schema is checked; an empty schema skips both SchemaUtil calls and
                // writes nothing.
                if (schema != null && !schema.isEmpty()) {
                    try {
                        // The JSON content type is set before either call, unlike the item
                        // servlet, which sets it only for some routes.
                        response.setContentType(DMWUtil.CT_JSON_UTF8);
                        boolean starSchema = false;
                        // Any URL not ending in "/starschema", which here means the
                        // "/dependencies" route, takes the plain dependency branch.
                        if (url.endsWith("/starschema")) {
                            starSchema = true;
                        }
                        if (starSchema) {
                            SchemaUtil.processTableDependenciesStarSchema(conn, request, response, schema, col, item, log);

                        } else {
                            SchemaUtil.processTableDependencies(conn, request, response, schema, col, item, log);
                        }
                    } catch (Exception e) {
                        // Both branches use the same log tag, so only the logged stack trace shows
                        // which SchemaUtil call failed.
                        logError("path - meta_schema_collection", e);
                    }
                }
            } else {
                response.setContentType(DMWUtil.CT_TEXT);
                // Writes a text notice of the missing connection, with the context path and
                // request URL joined by "---".
                append(response, "DMWeb - no connection at: ");
                append(response, request.getContextPath() + "---" + request.getRequestURL());
            }

        } catch (Throwable e) {
            logError("doGet() - top", e);
        }

    }

    /**
     * Safe logging.
     * 
     * @param message
     * @param exception
     */
    private void logError(String message, Throwable exception) {
        if (log != null) {
            log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
        }
    }

    /**
     * Append response data.
     * 
     * @param response
     * @param text
     */
    private void append(HttpServletResponse response, String text) {
        // Each write failure is logged, not thrown, so the second append is still tried after the
        // first fails.
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);
        }
    }

}
