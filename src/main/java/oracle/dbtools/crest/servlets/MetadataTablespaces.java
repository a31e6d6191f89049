/*
 * Returns the database's tablespaces as JSON by delegating the query and pagination to
 * SchemaUtil.getPaginatedNonSchemaObjectsResponse with the object kind tablespace. The expand and
 * short query flags are reduced to booleans and passed along with the request URL. The returned
 * string is appended to the response as UTF-8 JSON.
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

/**
 * Returns JSON containing the database tablespaces.
 * Data is paginated.
 * 
 */
@Provides
@Dispatches({
             // Both the bare and the slash-terminated paths are routed here; doGet trims the slash
             // so both give the same base URL.
             @PathTemplate(name="diagrams"	 	 ,   value="/_sdw/modeler/metadata/tablespaces"),
             @PathTemplate(name="diagrams_"     ,   value="/_sdw/modeler/metadata/tablespaces/")
      	   })
@EnabledBy("feature.sdw") // $NON-NLS-$
@RequiresPrivilege(value="oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class MetadataTablespaces extends HttpServlet {

	private final Connection conn;
    private final Logger log;

	@Inject
	public MetadataTablespaces(final Connection conn, final Logger log){
		this.conn = conn;
		this.log = log;
	}

    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        
		try{
			
	        
        	String url = request.getRequestURL().toString();
        	if (url.endsWith("/")){
        		url =url.substring(0, url.length()-1);
        	}
	        // Set up front, so even an empty body is labelled JSON.
	        response.setContentType(DMWUtil.CT_JSON_UTF8);
	        
        	boolean expanded = false;
	        boolean shortForm = false;
	        // Presence alone turns each flag on: ?expand=false still sets expanded to true.
	        String par = request.getParameter("expand");
	        String short_p = request.getParameter("short");
	        if (par != null){
	        	expanded  = true;
	        }
	        if (short_p != null){
	        	shortForm = true;
	        }
	        
	        // The helper receives the trimmed URL and both flags and returns the whole JSON text;
	        // the connection is passed on without a null check here.
	        String res = SchemaUtil.getPaginatedNonSchemaObjectsResponse(conn, request, url, "tablespace", expanded, shortForm, false, log);
        	try {
				response.getWriter().append(res);
			} catch (IOException e) {
				logError("path - meta_directories", e);
			}

		} catch (Throwable e) {
			logError("doGet() - top", e);
		}

	}

	// With no injected logger, errors are silently dropped.
	private void logError(String message, Throwable eception) {
        if (log != null) {
        	log.log(Level.SEVERE, "DMWPlugin: " + message, eception);
        }
    }
}
