/*
 * Serves GET for one item of a schema collection, such as a single table, and for its "details",
 * "ddl" and "mdddl" subpaths. The ":schema", ":collection" and ":item" path parameters go to
 * SchemaUtil.processMetaSchemaCollections, together with two flags chosen from the URL's ending,
 * and that call writes the reply. A missing connection produces a plain-text notice, and all
 * failures are logged rather than thrown.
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
@Dispatches({ @PathTemplate(name = "meta_schemas_schema_collection_item", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item"),
        @PathTemplate(name = "meta_schemas_schema_collection_item_details", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item/details"),
        @PathTemplate(name = "meta_schemas_schema_collection_item_ddl", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item/ddl"),
        @PathTemplate(name = "meta_schemas_schema_collection_item_mdddl", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/:item/mdddl") })
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
/**
 * methadate on schema/collection (ex. table)/item (ex table name) level
 * <ul>
 * <li>/_sdw/modeler/metadata/schemas/:schema/:collection/:item
 * </ul>
 */
public class MetadataSchemasSchemaCollectionItem extends HttpServlet {

    private final Connection conn;
    private final Logger log;
    private final PathTemplates pathTemplates;

    @Inject
    public MetadataSchemasSchemaCollectionItem(Connection conn, Logger log, PathTemplates pathTemplates) {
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
            // If no template matched, or the match has no name, the method returns at once with
            // nothing written.
            if (matched == null || matched.name() == null) {
                return;
            }
            if (conn != null) {
                String url = request.getRequestURL().toString();
                // A trailing slash is removed if present so that the suffix checks below see the
                // last segment.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                String schema = matched.parameters().get("schema");
                String col = matched.parameters().get("collection");
                String item = matched.parameters().get("item");
                // Only the schema is tested; the collection and item are passed on without a check
                // here.
                if (schema != null && !schema.isEmpty()) {
                    try {
                        boolean ddl = false;
                        boolean mdddl = false;
                        // The suffix picks the flags. "/mdddl" sets ddl and mdddl both to true,
                        // "/ddl" sets ddl to true and mdddl to false, and "/details" or the bare
                        // item path leave both false. "…/mdddl" does not end with "/ddl", because
                        // the character before "ddl" is "d", so the two tests cannot both match.
                        if (url.endsWith("/mdddl")) {
                            ddl = true;
                            mdddl = true;
                        } else if (url.endsWith("/ddl")) {
                            ddl = true;
                            mdddl = false;
                        } else {
                            // The JSON content type is set only for the non-DDL routes; for the
                            // two DDL routes no content type is set here.
                            response.setContentType(DMWUtil.CT_JSON_UTF8);
                        }
                        // The details route and the bare item route make the identical call, so
                        // this class gives them the same reply.
                        SchemaUtil.processMetaSchemaCollections(conn, request, response, schema, col, item, ddl, mdddl, log);
                    } catch (Exception e) {
                        logError("path - meta_schema_collection", e);
                    }
                }
            } else {
                response.setContentType(DMWUtil.CT_TEXT);
                // With no connection, writes plain text naming the context path and the request
                // URL, joined by "---".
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
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);
        }
    }

}
