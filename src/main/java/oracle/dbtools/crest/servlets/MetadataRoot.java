/*
 * Serves the root of the metadata path over GET, with or without a trailing slash. It asks
 * SchemaUtil.getMetadataDirects for a JSON string built from the request URL and writes it out. No
 * database connection is injected or used, so the reply depends only on the URL and the logger.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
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

@Provides
@Dispatches({ @PathTemplate(name = "diagrams", value = "/_sdw/modeler/metadata"),
        @PathTemplate(name = "diagrams_", value = "/_sdw/modeler/metadata/") })
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
/**
 * Servlet for methadate
 * <ul>
 * <li> /_sdw/modeler/metadata
 * </ul>
 */
public class MetadataRoot extends HttpServlet {

    private final Logger log;

    @Inject
    public MetadataRoot(Logger log) {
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
        // Catching Throwable keeps every failure inside this method; the client gets only what was
        // already written.
        try {
            String url = request.getRequestURL().toString();
            // Trimming the slash gives SchemaUtil one base URL for both mapped paths; for example,
            // "…/metadata/" becomes "…/metadata".
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);

            try {
                String res = SchemaUtil.getMetadataDirects(url, log);
                // The content type is set only after the string has been built, so a failure
                // inside SchemaUtil leaves it unset.
                response.setContentType(DMWUtil.CT_JSON_UTF8);
                response.getWriter().append(res);
            } catch (IOException e) {
                logError("path - metadat - get directs of metadata", e);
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
