/*
 * Handles GET for one collection within a schema, with or without a trailing slash. The ":schema"
 * and ":collection" path parameters pick the target. A non-empty "item" query parameter switches
 * to SchemaUtil.processSchemaQueryRequest in query mode; otherwise
 * SchemaUtil.processMetaSchemaCollections writes the collection's JSON straight to the response.
 * With no connection a plain-text notice is written instead, and every failure is logged.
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
@Dispatches({ @PathTemplate(name = "meta_schemas_schema_collection", value = "/_sdw/modeler/metadata/schemas/:schema/:collection"),
        @PathTemplate(name = "meta_schemas_schema_collection_", value = "/_sdw/modeler/metadata/schemas/:schema/:collection/") })
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
/**
 * Servlet for methadate
 * <ul>
 * <li>/_sdw/modeler/metadata/schemas/:schema/:collection
 * </ul>
 */
public class MetadataSchemasSchemaCollection extends HttpServlet {

    private final Connection conn;
    private final Logger log;
    private final PathTemplates pathTemplates;

    @Inject
    public MetadataSchemasSchemaCollection(Connection conn, Logger log, PathTemplates pathTemplates) {
        this.conn = conn;
        this.log = log;
        this.pathTemplates = pathTemplates;

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A request with no matched template, or a template without a name, ends here with an
            // empty reply.
            PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
            if (matched == null || matched.name() == null) {
                return;
            }
            if (conn != null) {
                String url = request.getRequestURL().toString();
                // Trimming the slash lets both mapped paths reach SchemaUtil with the same URL.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                String schema = matched.parameters().get("schema");
                String col= matched.parameters().get("collection");
                // Only the schema is checked; the collection value from the path is passed on
                // without any test here.
                if (schema != null && !schema.isEmpty()) {
                    try {
                        String item = request.getParameter("item");
                        if (item != null && !item.isEmpty()) {
                            // Query mode is always true on this branch, whatever the URL ended
                            // with. Unlike the other branch, the JSON content type is not set
                            // here.
                            SchemaUtil.processSchemaQueryRequest(conn, request, response, getServletContext(), url, true, log);
                        } else {
                            response.setContentType(DMWUtil.CT_JSON_UTF8);
                            // A null item and both DDL flags set to false ask for the collection
                            // as a whole. MetadataSchemasSchemaCollectionItem makes the same call,
                            // but passes the item and the DDL flags taken from its path.
                            SchemaUtil. processMetaSchemaCollections(conn, request, response, schema,col,null,false,false,log);
                        }
                    } catch (Exception e) {
                        logError("path - meta_schema_collection", e);
                    }
                }
            } else {
                response.setContentType(DMWUtil.CT_TEXT);
                // Writes a plain-text notice of the missing connection, echoing the context path
                // and the full request URL joined by "---".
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
        // Write errors are logged per call instead of thrown, so the caller carries on.
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);
        }
    }

}
