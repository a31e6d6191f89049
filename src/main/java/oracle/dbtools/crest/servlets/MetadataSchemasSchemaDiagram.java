/*
 * Answers GET requests on a schema's diagram route. The schema name is taken from the matched
 * path, and SchemaUtil writes an HTML diagram into the response. Without an injected connection it
 * replies with a plain-text notice naming the context path and URL. Exceptions are logged and
 * swallowed, so a failure leaves whatever was already written.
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
@Dispatches({
             // doGet reads the :schema segment back from this match.
             @PathTemplate(name="meta_schemas_schema_diagram"	 	 ,   value="/_sdw/modeler/metadata/schemas/:schema/diagram")
      		})
@EnabledBy("feature.sdw") // $NON-NLS-$
@RequiresPrivilege(value="oracle.dbtools.auth.privileges.builtin.ResourceModules")

public class MetadataSchemasSchemaDiagram extends HttpServlet {
 
	private final Connection conn;
    private final Logger log;
    private final PathTemplates pathTemplates;

	@Inject
	public MetadataSchemasSchemaDiagram(final Connection conn, final Logger log, final PathTemplates pathTemplates){
		this.conn = conn;
		this.log = log;
		this.pathTemplates = pathTemplates;
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        
		try{

			// Looks up which declared template the request hit; only its parameters supply the
			// schema.
			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
	        if (matched == null || matched.name() == null) {
	            // Should only be called when matches are made, so ignore
	            return;
	        }
			
	        if (conn != null) {
	        	String url = request.getRequestURL().toString();
	        	if (url.endsWith("/")){
	        		url =url.substring(0, url.length()-1);
	        	}
	        	String schema = matched.parameters().get("schema");
    			// A missing or empty schema falls through, and the client receives an empty body.
    			if (schema != null && !schema.isEmpty()){
						try {
							// The type is set before SchemaUtil starts writing, because headers
							// can no longer change once the response is committed.
							response.setContentType(DMWUtil.CT_HTML);
							SchemaUtil.returnSchemaDiagram(conn, request, response, schema);
						} catch (Exception e) {
							logError("path - meta_schema_diagram", e);
						}
    			}
	        } else {
	            response.setContentType(DMWUtil.CT_TEXT);
	            append(response, "DMWeb - no connection at: ");
	            // Writes the context path and the full request URL joined by "---".
	            append(response, request.getContextPath() + "---" + request.getRequestURL());
	        }
	        
		} catch (Throwable e) {
			logError("doGet() - top", e);
		}
        
	}

	// With no injected logger the error is silently dropped.
	private void logError(String message, Throwable exception) {
        if (log != null) {
        	log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
        }
    }

    // An IOException is logged here instead of propagating to doGet.
    private void append(HttpServletResponse response, String text) {
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);    
        }
    }

    
}
