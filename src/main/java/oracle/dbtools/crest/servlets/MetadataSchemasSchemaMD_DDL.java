/*
 * Answers GET requests on a schema's mdddl route. With an options query parameter it returns the
 * dbms_md_options.html form with its hidden schema and oper inputs removed. Otherwise it takes the
 * schema name from the matched path and lets SchemaUtil.returnDBMS_MD_Schema_DDL write the DDL.
 * The steps mirror the ddl route, with the injected connection, logger and path templates shared
 * across requests. Any failure is logged instead of thrown.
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
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({
             // doGet reads :schema from this match; this route ends in mdddl, not ddl.
             @PathTemplate(name="meta_schemas_schema"	 	 ,   value="/_sdw/modeler/metadata/schemas/:schema/mdddl"),
      		})
@EnabledBy("feature.sdw") // $NON-NLS-$
@RequiresPrivilege(value="oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class MetadataSchemasSchemaMD_DDL extends HttpServlet {
 
	private final Connection conn;
    private final Logger log;
    private final PathTemplates pathTemplates;

	@Inject
	public MetadataSchemasSchemaMD_DDL(final Connection conn, final Logger log, final PathTemplates pathTemplates){
		this.conn = conn;
		this.log = log;
		this.pathTemplates = pathTemplates;
	}
		
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		try{
			
			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
	        if (matched == null || matched.name() == null) {
	            // Should only be called when matches are made, so ignore
	            return;
	        }
				
	        // Any value, even an empty one, selects the options page; the connection is not needed
	        // for it.
	        String par = request.getParameter("options");
	        if (par != null){
	        	// Sets a static field before loading, so the change is shared across the process.
	        	MetaFileLoader.DMWEB = true;
				// The replace calls below work on exact text: the oper input is only removed when
				// it appears with the leading space as written.
				String file = MetaFileLoader.getHTMLresurceAsString("dbms_md_options.html");
        		// replace name="schema" value="schema_xxx"
        		file = file.replace("<input type=\"hidden\" name=\"schema\" value=\"schema_xxx\">", "");
        		// replace   <input type="hidden" name="oper" value="mdddl">
        		file = file.replace(" <input type=\"hidden\" name=\"oper\" value=\"mdddl\">", "");

		        // Set before getWriter so the HTML type is part of the headers when output begins.
		        response.setContentType(DMWUtil.CT_HTML);
			        try {
						response.getWriter().print(file);
			        } catch (IOException e) {
							logError("path - meta_schema_mdddl", e);
					}
			        return;
	        }
	        if (conn != null) {
	    		
	        	String url = request.getRequestURL().toString();
	        	if (url.endsWith("/")){
	        		url =url.substring(0, url.length()-1);
	        	}
	        	String schema = matched.parameters().get("schema");
    			// For .../schemas/SCOTT/mdddl the name is SCOTT; an empty name returns an empty
    			// body.
    			if (schema != null && !schema.isEmpty()){
						try {
							// SchemaUtil receives the logger and writes the body itself; no
							// content type is set on this path.
							SchemaUtil.returnDBMS_MD_Schema_DDL(conn, request, response, schema, log);
						} catch (Exception e) {
							logError("path - meta_schema", e);
						}
    			}
	        } else {
	            response.setContentType(DMWUtil.CT_TEXT);
	            append(response, "DMWeb - no connection at: ");
	            append(response, request.getContextPath() + "---" + request.getRequestURL());
	        }
		} catch (Throwable e) {
			logError("doGet() - top", e);
		}
	        
	}

	private void logError(String message, Throwable exception) {
        if (log != null) {
        	log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
        }
    }

    private void append(HttpServletResponse response, String text) {
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);    
        }
    }

}
