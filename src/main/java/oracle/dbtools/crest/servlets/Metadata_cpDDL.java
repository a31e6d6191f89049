/*
 * Returns DDL for named tables, views and external tables on two routes, ddl and mdddl. GET takes
 * the object names from repeated query parameters, while POST hands the request to
 * DMWUtil.processJSONReqDetails, which supplies the names and an options map. On the ddl route a
 * use-DBMS_METADATA flag picks between DMWUtil.returnDBMS_MD_DDL, fed the name lists, and
 * DMWUtil.returnDDL, fed arrays. The mdddl route goes straight to returnDBMS_MD_DDL. Every
 * exception is logged and swallowed.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
 * Returns the DDL for the requested tables, views and external tables.
 *
 */
@Provides
@Dispatches({
             @PathTemplate(name="meta_details_cp"	 	 ,   value="/_sdw/modeler/metadata_cp/ddl"),
             @PathTemplate(name="meta_mdddl_cp"   ,   value="/_sdw/modeler/metadata_cp/mdddl")
      		})
@EnabledBy("feature.sdw") // $NON-NLS-$
@RequiresPrivilege(value="oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class Metadata_cpDDL  extends HttpServlet {
    
	// HttpServlet is Serializable, so a fixed id is declared.
	private static final long serialVersionUID = -5134502164958202086L;
	private final Connection conn;
    private final Logger log;

	@Inject
	public Metadata_cpDDL(final Connection conn, final Logger log){
		this.conn = conn;
		this.log = log;
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		try{
	        
        	String url = request.getRequestURL().toString();
        	// Trimming lets .../metadata_cp/ddl/ still match the endsWith checks below.
        	if (url.endsWith("/")){
        		url =url.substring(0, url.length()-1);
        	}
            response.setContentType(DMWUtil.CT_JSON_UTF8);
	        if (conn != null) {
	        	
	            // Accepts either registered route; which one matched decides the flag handling
	            // further down.
	            if (url.endsWith(DMWUtil.metaDDL_CPath)||url.endsWith(DMWUtil.metaDBMS_MD_DDL_CPath)){
	            	String[] jtables = null;
	    			String[] jviews = null;
	    			String[] jext_tables = null;
	            	// check for table/view filters!
	            	List<String> tables = new ArrayList<String>();
	            	List<String> views = new ArrayList<String>();
	            	List<String> ext_tables = new ArrayList<String>();

	            	String[] rtables = request.getParameterValues("table");
	        		// Lower-case names win: the upper-case form is read only when no lower-case
	        		// value exists, so ?table=A&TABLE=B yields only A.
	        		if (rtables == null){
	        			rtables = request.getParameterValues("TABLE");
	        		}
	            	if (rtables != null){
	            		// Every value of a repeated parameter is kept, e.g. ?table=EMP&table=DEPT
	            		// adds both.
	            		tables.addAll(Arrays.asList(rtables));
	            	}

					rtables = request.getParameterValues("ext_table");
	        		if (rtables == null){
	        			rtables = request.getParameterValues("EXT_TABLE");
	        		}
	            	if (rtables != null){
	            		ext_tables.addAll(Arrays.asList(rtables));
	            	}

	            	String[] pviews = request.getParameterValues("view");
	        		if (pviews == null){
	        			pviews = request.getParameterValues("VIEW");
	        		}
	            	if (pviews != null){
	            		views.addAll(Arrays.asList(pviews));
	            	}
	            	
				try {
					// On the ddl route a flag picks the builder; the else branch serves mdddl and
					// calls returnDBMS_MD_DDL with null options without reading the flag.
					if (url.endsWith(DMWUtil.metaDDL_CPath)){


						Boolean meta = null;
				        if (meta == null) {
				            String value = request.getParameter(DMWUtil.FL_USE_DBMETADATA_DDL);
				            if (value != null){
				                // The comparison ignores case, so true, TRUE and True select
				                // DBMS_METADATA; any other value, or no parameter, keeps the
				                // returnDDL branch.
				                if ("true".equalsIgnoreCase(value)){
				                	meta = Boolean.TRUE;
				                }	
				            }
				        }
				        if (meta != null && meta) {
				        	// The DBMS_METADATA call takes the lists directly, empty ones
				        	// included, and gets no options map on GET.
				        	DMWUtil.returnDBMS_MD_DDL(conn, request, response, tables, views, ext_tables, null, log);	
				        } else {
							// An empty list leaves its array null rather than zero-length, so
							// returnDDL gets null for any kind not requested.
							if (tables.size() > 0)
								jtables = tables.toArray(new String[] {});
							if (views.size() > 0)
								jviews = views.toArray(new String[] {});
							if (ext_tables.size() > 0)
								jext_tables = ext_tables.toArray(new String[] {});
								DMWUtil.returnDDL(conn, request, response, jtables, jviews, jext_tables, null, log);	
				        }
				        
						}
					else{
						// mdddl path - DBMS_METADATA DDL
			        	DMWUtil.returnDBMS_MD_DDL(conn, request, response, tables, views, ext_tables,null, log);
						}
				} catch (Exception e) {
					logError("processCompositesPaths() ", e);
				}
		        } else {
		            // Replaces the JSON content type with plain text for the notice.
		            response.setContentType(DMWUtil.CT_TEXT);
		            append(response, "DMWeb - no connection at: ");
		            append(response, request.getContextPath() + "---" + request.getRequestURL());
		        }
	            
	    	}
		} catch (Throwable e) {
			logError("doGet() - top", e);
		}
        
	}

	@Override
	 protected void doPost(HttpServletRequest request, HttpServletResponse response)
	 {
		
		try{
	        
        	String url = request.getRequestURL().toString();
        	if (url.endsWith("/")){
        		url =url.substring(0, url.length()-1);
        	}
            response.setContentType(DMWUtil.CT_JSON_UTF8);
	        if (conn != null) {
		        	
		        	if (url.endsWith(DMWUtil.metaDDL_CPath)||url.endsWith(DMWUtil.metaDBMS_MD_DDL_CPath)){
		            	String[] jtables = null;
		    			String[] jviews = null;
		    			String[] jext_tables = null;
		            	// check for table/view filters!
		            	List<String> tables = new ArrayList<String>();
		            	List<String> views = new ArrayList<String>();
		            	List<String> ext_tables = new ArrayList<String>();
	
		            	Map<String,Object> options = null;
		            	try {
							// The three empty lists are handed in and read back afterwards for
							// names; the returned map holds any further options and may be null.
							options = DMWUtil.processJSONReqDetails(tables, views, ext_tables, request, log);
					    	if (tables.size() > 0)
								jtables = tables.toArray(new String[] {});
							if (views.size() > 0)
								jviews = views.toArray(new String[] {});
							if (ext_tables.size() > 0)
								jext_tables = ext_tables.toArray(new String[] {});
	
		            		try {
								// Only the ddl route reads the flag; on mdddl the else branch
								// forwards the options to returnDBMS_MD_DDL unread.
								if (url.endsWith(DMWUtil.metaDDL_CPath)){
									 Boolean meta = null;
							            if (options != null) {
							            	// An options entry takes precedence; it is cast to
							            	// Boolean, so a non-Boolean value throws
							            	// ClassCastException, which the catch below logs, and
							            	// no DDL is written.
							            	meta = (Boolean) options.get(DMWUtil.FL_USE_DBMETADATA_DDL);
							            }
								        // The query parameter is consulted only when the options
								        // map is null or holds no value for the flag.
								        if (meta == null) {
								            String value = request.getParameter(DMWUtil.FL_USE_DBMETADATA_DDL);
								            if (value != null){
								                if ("true".equalsIgnoreCase(value)){
								                	meta = Boolean.TRUE;
								                }	
								            }
								        }
								        if (meta != null && meta) {
								        	DMWUtil.returnDBMS_MD_DDL(conn, request, response, tables, views, ext_tables, options, log);	
								        } else {
								        	// Unlike GET, the options map is passed through to
								        	// both DDL builders.
								        	DMWUtil.returnDDL(conn, request, response, jtables, jviews, jext_tables, options, log);		
								        }
								}
								else{
									// mdddl path - DBMS_METADATA DDL
						        	DMWUtil.returnDBMS_MD_DDL(conn, request, response, tables, views, ext_tables, options, log);
								}
							} catch (Exception e) {
								logError("processCompositesPaths() ", e);
							}
						} catch (Exception e1) {
							// Catches failures raised while reading the request details, before
							// any DDL call.
							logError("processCompositesPaths() ", e1);
						}
	            } else {
		            response.setContentType(DMWUtil.CT_TEXT);
		            append(response, "DMWeb - no connection at: ");
		            append(response, request.getContextPath() + "---" + request.getRequestURL());
		        }
			}
		} catch (Throwable e) {
			logError("doPost() - top", e);
		}
        
	 }


	// Logs at SEVERE with a fixed prefix when a logger was injected.
	private void logError(String message, Throwable eception) {
        if (log != null) {
        	log.log(Level.SEVERE, "DMWPlugin: " + message, eception);
        }
    }

    // Logs rather than rethrows a failed write.
    private void append(HttpServletResponse response, String text) {
        try {
            response.getWriter().append(text);
        } catch (IOException e) {
            logError("write to response", e);    
        }
    }
	
}
