/*
 * Handles POST requests on the DDL-parse path by handing the injected connection, request,
 * response and logger to DMWUtil.osddmw_metadata_ddlparse, which writes the reply itself. The
 * servlet only sets the JSON content type first. Every failure goes to the logger, so no exception
 * from here reaches the client.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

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
import oracle.dbtools.rest.script.SQLDependencies;

@Provides
@Dispatches(@PathTemplate(name = "metadata_ddl_parse", value = "/_sdw/modeler/metadata/ddlparse"))
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
/**
 * Servlet for methadate
 * <ul>
 * <li> /_sdw/modeler/metadata/ddlparse
 * </ul>
 */
public class MetadataDDLParse extends HttpServlet {

    private final Connection conn;
    private final Logger log;
    final SQLDependencies sqlDeps;

    @Inject
    public MetadataDDLParse(Connection conn, Logger log, SQLDependencies sqlDeps) {
        this.conn = conn;
        this.log = log;
        this.sqlDeps = sqlDeps;

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            // With a null connection no content type is set and nothing is written, so the
            // response goes out empty.
            if (conn != null) {
                response.setContentType(DMWUtil.CT_JSON_UTF8);
                try {
                   // The inner catch tags failures from the parse call. The outer Throwable catch
                   // covers anything else, such as errors that are not exceptions.
                   DMWUtil.osddmw_metadata_ddlparse(conn, request, response, log);
                } catch (Exception e) {
                    logError("path - osddmw_metadata_ddlparse", e);

                }
            }
        } catch (Throwable e) {
            logError("doPost() - top", e);
        }
    }

    /**
     * Safe logging.
     * 
     * @param message
     * @param exception
     */
    private void logError(String message, Throwable exception) {
        // The null check is needed because the logger comes from injection. Each message is
        // prefixed with "DMWPlugin: " and logged at SEVERE.
        if (log != null) {
            log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
        }
    }
}
