/*
 * Answers GET and POST requests for table, view and external-table metadata details, and GET
 * requests for the dependencies of one table, by passing request values and the injected
 * connection to DMWUtil. Both handlers first remove a trailing slash from the request URL and then
 * pick a branch by the URL's suffix. The only shared state is the injected connection and logger,
 * and every Throwable is caught and logged through logError, so nothing reaches the container.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // Both templates route to this servlet, and doGet tells them apart by the URL suffix, not
        // by the template name.
        @PathTemplate(name = "meta_details_cp", value = "/_sdw/modeler/metadata_cp/details"),
        @PathTemplate(name = "meta_details_dependencies", value = "/_sdw/modeler/metadata_cp/_dependencies")
})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class Metadata_cpDetails extends HttpServlet {

	private static final long serialVersionUID = -5134502164958202086L;
	// May be null when injection finds no connection; both handlers then return after setting the
	// JSON content type, leaving the body empty.
	private final Connection conn;
	// May be null, which is why logError checks it before logging.
	private final Logger log;

	@Inject
	public Metadata_cpDetails(Connection conn, Logger log) {
		this.conn = conn;
		this.log = log;

	}
	
	/**
	 * doGet will handle requests to get model metadata details - SQL DDL
	 * 
	 */
	protected void  doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
  		String url = request.getRequestURL().toString();

        // remove trailing /
        if (url.endsWith("/")) {
        	// Without this, a request ending in "details/" would match neither suffix test.
        	url = url.substring(0,url.length()-1);
        }

  		response.setContentType(DMWUtil.CT_JSON_UTF8);
  		// null will be set by injection if no connection available
  		if (conn == null) { return; }
 
		// For each kind, the lowercase parameter is read first, and the uppercase one only when no
		// lowercase one exists; the two are never merged, so ?table=A&TABLE=B yields only [A].
		if (url.endsWith(DMWUtil.metaDetailsCPath )) {
			List<String> tables = new ArrayList<String>();
			List<String> views = new ArrayList<String>();
			List<String> ext_tables = new ArrayList<String>();
			String rtables[] = request.getParameterValues("table");
	        if (rtables == null) {
	        	rtables = request.getParameterValues("TABLE");
	        }
	        if (rtables != null) {
		        tables.addAll(Arrays.asList(rtables));
	        }
	        rtables = request.getParameterValues("ext_table");
	        if (rtables == null) {
	        	rtables = request.getParameterValues("EXT_TABLE");
	        }

	        if (rtables != null) {
		        ext_tables.addAll(Arrays.asList(rtables));
	        }	        
	        
	        String pviews[] =  request.getParameterValues("view");
	        if (pviews == null) {
	        	pviews = request.getParameterValues("VIEW");
	        }
	        if (pviews != null) {
		        views.addAll(Arrays.asList(pviews));
	        }

			// Kinds with no names are passed as zero-length arrays, not null.
			DMWUtil.returnDetails(conn, request,  response,  tables.toArray(new String[0]),  views.toArray(new String[0]), ext_tables.toArray(new String[0]), log);
 		} else if (url.endsWith("/_sdw/modeler/metadata_cp/_dependencies")) {
			String rtables[] = request.getParameterValues("table");
			if (rtables == null) {
				rtables = request.getParameterValues("TABLE");
			}
			if (rtables != null && rtables.length > 0) {
				// Only the first table value is used, and any further values are ignored.
				String table = rtables[0];
				String schema = null;
				// "HR.EMP" splits into schema HR and item EMP; "EMP" has one part, so the
				// connection's user name becomes the schema; "A.B.C" has three parts, so the item
				// is "A" and the schema is again the user name.
				String [] parts = table.split("\\.");
				String item = null;
				if (parts.length == 2) {
					schema = parts[0];
					item = parts[1];
				} else {
					item = parts[0];
					try {
						// If this call fails, schema stays null and the response body becomes
						// "{}".
						schema = conn.getMetaData().getUserName();
					} catch (SQLException e) {
						logError("path - meta_details_dependencies ", e);
					}
				}
				if (item != null && schema != null) {
					String col = "tables" ;
					DMWUtil.processTableDependencies(conn, request,  response,  schema, col, item, log);
				} else {
					try {
						response.getWriter().println("{}");
					} catch (IOException e) {
						logError("path - meta_details_dependencies", e);
					}
				}

			}
		 } else {
  			    // Reached when the URL ends in neither known suffix; it overrides the JSON content
  			    // type and writes the context path and full URL as plain text.
  			    response.setContentType(DMWUtil.CT_TEXT);
  				append(response, "DMWeb - no connection at: ");
  				append(response, request.getContextPath()+"---"+request.getRequestURL());
  		}
		} catch (Throwable e) {
			// Errors are only logged, so the client receives whatever had been written before the
			// failure.
			logError("doGet() - top", e);
		}
	}
	
	/**
	 * doPost will handle JSON requests to get model metadata details - SQL DDL
	 * 
	 */
	protected void  doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
  		String url = request.getRequestURL().toString();
        // remove trailing /
        if (url.endsWith("/")) {
        	url = url.substring(0,url.length()-1);
        }
  		response.setContentType(DMWUtil.CT_JSON_UTF8);
  		// null will be set by injection if no connection available
  		if (conn == null) { return; }
  		
		if (url.endsWith(DMWUtil.metaDetailsCPath)) {
			try {
				String [] jtables = null;
				String [] jviews = null;
				String [] jext_tables = null;
				List<String> tables = new ArrayList<String>();
				List<String> views = new ArrayList<String>();
				List<String> ext_tables = new ArrayList<String>();
				// Fills the three lists in place from the request; unlike doGet, this does not
				// read the table, view or ext_table query parameters.
				DMWUtil.processJSONReqDetails(tables,  views, ext_tables,  request, log);
				jtables = tables.toArray(new String[0]);
				jviews = views.toArray(new String[0]);
				jext_tables = ext_tables.toArray(new String[0]);
				DMWUtil.returnDetails(conn, request,  response,  jtables,  jviews, jext_tables, log);
			} catch (Exception e) {
				// This catch handles Exceptions from reading the request and building details;
				// Errors pass through to the outer Throwable catch.
				logError("processCompositesPaths() ", e);
			}
  		} else {
			    response.setContentType(DMWUtil.CT_TEXT);
				append(response, "DMWeb - unsupported path at: ");
				append(response, request.getContextPath()+"---"+request.getRequestURL());
		}
		} catch (Throwable e) {
			logError("doPost() - top", e);
		}
	}

	/*
	 * 
	 * UTIL METHODS
	 * 
	 */
	private void logError(String message, Throwable eception) {
		if (log != null) {
     		// Every message gets the "DMWPlugin: " prefix and is logged at SEVERE level with its
     		// stack trace.
     		log.log(Level.SEVERE,  "DMWPlugin: " + message, eception);
		}
	}  

	private void append (HttpServletResponse response, String text) {
		try {
			// Appends to the response writer without flushing; the container commits the body when
			// the request ends.
			response.getWriter().append(text);
		}
		catch (IOException e) {
     		logError("write to response", e);
		}
		
	}
}
