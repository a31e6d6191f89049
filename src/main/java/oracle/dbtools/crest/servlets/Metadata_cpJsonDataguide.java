/*
 * Serves JSON data guide requests by handing the whole request, the injected connection and the
 * logger to SchemaUtil.processRequest. When no connection was injected, it writes a plain-text
 * message with the context path and URL instead, and any Throwable is logged rather than rethrown.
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

@Provides

@Dispatches({
	// Two templates, with and without a trailing slash, so that both URL forms reach doGet.
	@PathTemplate(name = "meta_dataguide_cp", value = "/_sdw/modeler/metadata_cp/dataguide"),
	@PathTemplate(name = "meta_dataguide_cp_", value = "/_sdw/modeler/metadata_cp/dataguide/")

})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class Metadata_cpJsonDataguide extends HttpServlet {

	private static final long serialVersionUID = -5134502164958202087L;
	private final Connection conn;
	private final Logger log;

	@Inject
	public Metadata_cpJsonDataguide(Connection conn, Logger log) {
		this.conn = conn;
		this.log = log;

	}
	
	/**
	 * doGet passes JSON data guide requests on to SchemaUtil
	 * 
	 */
	protected void  doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
  		String url = request.getRequestURL().toString();
        // remove trailing /
        if (url.endsWith("/")) {
        	url = url.substring(0,url.length()-1);
        }
  		response.setContentType(DMWUtil.CT_JSON_UTF8);
  		// null will be set by injection if no connection available
		if (conn != null) {
			// Delegated whatever the path, since both templates name the same resource; SchemaUtil
			// writes the body and may change the content type.
			SchemaUtil.processRequest(conn, request, response, log);
  		} else {
  			    // Replaces the JSON content type set above, because the message is plain text.
  			    response.setContentType(DMWUtil.CT_TEXT);
  				append(response, "DMWeb - no connection at: ");
  				append(response, request.getContextPath()+"---"+request.getRequestURL());
  		}
		} catch (Throwable e) {
			// The error is only logged; the response keeps whatever was already written.
			logError("doGet() - top", e);
		}
	}
	

	/*
	 * 
	 * UTIL METHODS
	 * 
	 */
	private void logError(String message, Throwable eception) {
		if (log != null) {
     		log.log(Level.SEVERE,  "DMWPlugin: " + message, eception);
		}
	}  

	private void append (HttpServletResponse response, String text) {
		try {
			response.getWriter().append(text);
		}
		catch (IOException e) {
     		logError("write to response", e);
		}
		
	}
}
