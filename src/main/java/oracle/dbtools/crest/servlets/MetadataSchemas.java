/*
 * Serves GET requests under the schemas path in three ways, checked in order. A CSS file name at
 * the end of the URL returns a stylesheet. A non-empty "schema" parameter hands the whole request
 * to SchemaUtil.processSchemaQueryRequest. Anything else gets a paged JSON list of schemas from
 * SchemaUtil.getPaginatedSchemasResponse. A trailing slash is removed from the URL and also
 * remembered as query mode, which is passed to both SchemaUtil calls.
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

import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

@Provides
@Dispatches({ @PathTemplate(name = "meta_schemas", value = "/_sdw/modeler/metadata/schemas"),
        @PathTemplate(name = "meta_schemas_query", value = "/_sdw/modeler/metadata/schemas/"),
        @PathTemplate(name = "meta_schemas_schema_css", value = "/_sdw/modeler/metadata/schemas/osddm_main.css"),
        @PathTemplate(name = "meta_schemas_schema_tree_css", value = "/_sdw/modeler/metadata/schemas/osddm_tree.css") })
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class MetadataSchemas extends HttpServlet {

    private final Connection conn;
    private final Logger log;

    @Inject
    public MetadataSchemas(Connection conn, Logger log) {
        this.conn = conn;
        this.log = log;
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
            boolean queryMode = false;
            String url = request.getRequestURL().toString();

            // The slash matters beyond trimming: "…/schemas/" sets queryMode to true and becomes
            // "…/schemas", while "…/schemas" keeps queryMode false.
            if (url.endsWith("/")) {
                queryMode = true;
                url = url.substring(0, url.length() - 1);
            }

            // The CSS branch returns before the JSON content type is set, so it is the only path
            // here that replies as CSS.
            if (url.endsWith(".css")) {
                // Sets a static flag on MetaFileLoader before the resource is read. Because the
                // field is static, it stays set for every later caller in the same class loader.
                MetaFileLoader.DMWEB = true;
                int ind = url.lastIndexOf('/');
                // For example, "…/schemas/osddm_main.css" gives lastIndexOf at the final slash, so
                // fname is "osddm_main.css".
                String fname = url.substring(ind + 1);
                String file = MetaFileLoader.getCSSresurceAsString(fname);
                response.setContentType(DMWUtil.CT_CSS);
                try {
                    response.getWriter().print(file);
                } catch (IOException e1) {
                    logError(" processing CSS", e1);
                }
                return;
            }

            response.setContentType(DMWUtil.CT_JSON_UTF8);

            String schema = request.getParameter("schema");
            // An empty "schema" parameter counts as absent and falls through to the schema list.
            if (schema != null && !schema.isEmpty()) {
                SchemaUtil.processSchemaQueryRequest(conn, request, response, getServletContext(), url, queryMode, log);
                return;
            }

            boolean expanded = false;
            boolean shortForm = false;
            String par = request.getParameter("expand");
            String short_p = request.getParameter("short");
            // The flags depend on presence only; the parameter values are never read.
            if (par != null) {
                expanded = true;
            }
            if (short_p != null) {
                shortForm = true;
            }
            String res = SchemaUtil.getPaginatedSchemasResponse(conn, request, url, expanded, shortForm, queryMode, log);
            try {
                response.getWriter().append(res);
            } catch (IOException e) {
                logError("path - meta_directories", e);
            }
        } catch (Throwable e) {
            logError("doGet() - top", e);
        }
    }

    /**
     * Safe logging.
     * 
     * @param message
     * @param eception
     */
    private void logError(String message, Throwable eception) {
        // Logs at SEVERE with the "DMWPlugin: " prefix, and only when a logger exists.
        if (log != null) {
            log.log(Level.SEVERE, "DMWPlugin: " + message, eception);
        }
    }
}
