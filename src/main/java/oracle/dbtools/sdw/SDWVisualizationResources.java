/*
 * Serves the chart and dashboard pages, adding Open Graph meta tags that describe a named saved
 * visualization. doGet checks the feature flags and redirects the bare /_sdw/ base to the landing
 * page. Otherwise serviceVisualizationTemplate loads the localized index.html for the matched path
 * and replaces its {{meta}} placeholder with the output of getSubsitutedMeta. That method finds
 * the module through getModuleInfo, using a name built from the name query parameter. It then
 * renders an Open Graph template with title, description, page URI and image. When no module
 * matches, the placeholder becomes an empty string.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

/**
 * Resources for visualization capabilities.
 * 
 */
@Provides
@Dispatches({
    @PathTemplate(name="chart", value = "/_sdw/charts/", overlaps=true),
    @PathTemplate(name="dashboard", value = "/_sdw/dashboards/", overlaps=true)
})
public class SDWVisualizationResources extends HttpServletBase {
  private final PathTemplates pathTemplates;
  private final ResourcesContainer res;
  private final Log log;
  private final IOStreams streams;
  private final Connection conn;
  private final JDBCStatements jdbc;
  // Prepared once in the constructor and bound with a fresh name value on each lookup.
  private final Statement module;
  private final boolean allDependenciesEnabled;
  
  // Appended to the part of the request URL before /_sdw/, which yields an absolute image URL on
  // the same server.
  private static final String CHART_IMAGE_SUFFIX = "/_sdw/visualizations/css/images/database-actions-chart-opengraph.jpg";
  private static final String CHART_DEFAULT_NAME = "Database Actions Chart";
  private static final String CHART_DEFAULT_DESCRIPTION = "Click to open this chart.";
  // Stored module names carry this prefix; it is added to the name parameter before lookup and
  // removed again for the title.
  private static final String CHART_PREFIX = "com.oracle.dbtools.chart.";

  private static final String DASHBOARD_IMAGE_SUFFIX = "/_sdw/visualizations/css/images/database-actions-dashboard-opengraph.jpg";
  private static final String DASHBOARD_DEFAULT_NAME = "Database Actions Dashboard";
  private static final String DASHBOARD_DEFAULT_DESCRIPTION = "Click to open this dashboard.";
  private static final String DASHBOARD_PREFIX = "com.oracle.dbtools.dashboard.";
  
  // Uses the named bind :name, which matches the single String parameter declared in the
  // constructor.
  private static final String MODULE = "select m.name, " +
                                              "m.comments from ORDS_METADATA.user_ords_modules m " +
                                        "where m.name = :name";

  private static final String SDW_UI_BASE = "/_sdw/";
  // A relative target, resolved by the client against the /_sdw/ request path.
  private static final String SDW_LANDING = "../sql-developer";
  
  private static final long serialVersionUID = -3199046291699191015L;

  @Inject
  SDWVisualizationResources(
      final SDWStaticResources resources, 
      final PathTemplates pathTemplates,
      final IOStreams streams, 
      final Log log,
      final @Named("ords") Connection conn,
      final JDBCStatements jdbc,
      final Statements stmts,
      final @Named("feature.sdw") Boolean sdwEnabled,
      final @Named("restEnabledSql.active") Boolean restSQLEnabled,
      final @Named("database.api.enabled") Boolean databaseAPIEnabled
      ){
    this.res = ResourcesContainer.builder(resources).base("/").build();
    this.pathTemplates = pathTemplates;
    this.log = log;
    this.streams = streams;
    this.conn = conn;
    this.jdbc = jdbc;
    
    this.module = stmts.query().append(MODULE).parameter("name", String.class).build();
    
    //check if all dependencies are enabled
    allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled ;
  }


  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    if (!allDependenciesEnabled) {
      throw new DisabledException();
    }

    String requestContextPath = "/ords/resteasy";
    requestContextPath = "/ords";
    final String servletContextPath = getServletContext().getContextPath();
    final UriRequest uri = UriRequest.builder(req).build();
    requestContextPath = uri.getContextPath();
    
    //simple redirection if no resource specified
    if(SDW_UI_BASE.equals(uri.getPathInfo()) && servletContextPath.equals(requestContextPath)  ) {
      throw new MovedPermanentlyException(SDW_LANDING);
    }
          
    serviceVisualizationTemplate(req, resp);
  }
  
  // Builds the Open Graph meta block for the requested chart or dashboard, or returns an empty
  // string when the URL type or the module is not recognised.
  private String getSubsitutedMeta(final HttpServletRequest req) throws IOException {
    final Localization l8n = Localization.choose(req);
    final Resources resources = l8n.resources(res);
    final TashResources templates = new TashResources(log, resources);
    final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    // For the pattern "/_sdw/charts/", this gives
    // "charts/../visualizations/open_graph_template.html", so charts and dashboards share one
    // template under visualizations.
    final String pattern = match.pattern().replace(SDW_UI_BASE, "") + "../visualizations/open_graph_template.html";
    final TashTemplate template = templates.template(pattern);
    
    final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();

    String requestURL = req.getRequestURL().toString();
    String queryParams = req.getQueryString();
    // The query string is re-attached so the shared URI points back to the same visualization; a
    // null query becomes empty.
    if(queryParams != null){
      queryParams = "?" + queryParams;
    } else {
      queryParams = "";
    }

    final String visualizationUri = requestURL + queryParams;
    // If the parameter is absent, string concatenation turns the lookup name into the prefix
    // followed by "null".
    final String moduleName = req.getParameter("name");
    String ogImage = "";
    
    Pair<String, String> moduleInfo = null;
    // The type comes from the URL suffix; a URL ending in neither form leaves moduleInfo null,
    // which yields empty meta.
    if(requestURL.endsWith("/charts/")){
      // For a request URL made of scheme, host and /ords followed by /_sdw/charts/, this keeps
      // everything up to /ords and appends the chart image path.
      ogImage = requestURL.substring(0, requestURL.indexOf(SDW_UI_BASE)) 
          + CHART_IMAGE_SUFFIX;
      moduleInfo = getModuleInfo(CHART_PREFIX 
          + moduleName, "chart");
    } else if(requestURL.endsWith("/dashboards/")){
      ogImage = requestURL.substring(0, requestURL.indexOf(SDW_UI_BASE)) 
          + DASHBOARD_IMAGE_SUFFIX;
      moduleInfo = getModuleInfo(DASHBOARD_PREFIX 
          + moduleName, "dashboard");
    }

    // A missing module yields no meta tags rather than tags filled with defaults.
    if(moduleInfo != null){
      params.add("visualization_uri", visualizationUri);
      params.add("title", moduleInfo.first());
      params.add("description", moduleInfo.second());
      params.add("og_image", ogImage);  
      
      return template.render(params.build());
    }
    
    return "";
  }
  
  // Writes the visualization page for the matched path, with the meta block inlined into the HTML.
  private void serviceVisualizationTemplate(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    final Localization l8n = Localization.choose(req);
    final Resources resources = l8n.resources(res);
    final TashResources templates = new TashResources(log, resources);
    final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    final String pattern = match.pattern().replace(SDW_UI_BASE, "") + "../visualizations/index.html";
    
    final TashTemplate template = templates.template(pattern);
    
    final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
    String metaText = getSubsitutedMeta(req);
    params.add("meta", metaText);
    
    // String.replace substitutes every {{meta}} occurrence in the raw template text.
    String html = template.toString().replace("{{meta}}", metaText);
    
    final Reader text = new StringReader(html);
    resp.setContentType("text/html");

    streams.copy(text, resp.getWriter());
    resp.flushBuffer();

  }

    // Looks up a module by its full prefixed name and returns null when no row matches. On a
    // match, it returns a title and description. The title is the type's default label plus the
    // name without its prefix; for example, com.oracle.dbtools.chart.Sales becomes "Database
    // Actions Chart - Sales". A null COMMENTS value falls back to the type's default name. Any
    // SQLException is converted by JDBCServletResponseExceptions.handle and thrown.
    private Pair<String, String> getModuleInfo(final String moduleName, final String moduleType){

      String name =  "";
      String description = "";
      
      try {
        // Try-with-resources closes the query and the result set even when binding or execution
        // fails.
        try (final BindableQuery query = jdbc.query(conn, module)) {
          final ImmutableMap<String,Object> parameters =  Immutables.maps().builder().add("name", moduleName).build();
          query.bind(parameters);
          
          try (final ResultSet rs = query.executeQuery()) {
            if(rs.next()){
              name =  rs.getString("NAME");
              // Read as a national-character string; it may be null, which the fallback below
              // handles.
              description = rs.getNString("COMMENTS");        

              if(moduleType == "chart"){
                name = CHART_DEFAULT_NAME + " - " + name.replace(CHART_PREFIX, "");
              } else if(moduleType == "dashboard"){
                name = DASHBOARD_DEFAULT_NAME + " - " + name.replace(DASHBOARD_PREFIX, "");
              }
              
              if(description == null){
                description = (moduleType == "chart") ? CHART_DEFAULT_NAME : DASHBOARD_DEFAULT_NAME;
              }
              
            } else {
              return null;//no item selected for url
            }
          }
        }
      } catch (final SQLException e) {
        throw JDBCServletResponseExceptions.handle(e);
      }
      
      return Pair.pair(name,  description);
    }
}
