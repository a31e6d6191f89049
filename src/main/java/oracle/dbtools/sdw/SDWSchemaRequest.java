/*
 * Serves the self-service schema sign-up page for GET requests, only when several injected feature
 * flags and a per-pool public property all allow it. The constructor reads the pool's public
 * properties once and folds them with the flags into one switch, which doGet checks before doing
 * anything else. doGet can look up a schema request by its token query parameter. It then either
 * renders the localized sign-up template or redirects to the error view, depending on the ojr
 * parameter and the status it found.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.config.db.UserOrdsProperty;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sdw.resources.SDWStaticResources;

/**
 * Database Actions sign up for schema
 * 
 */
@Dispatches({
    @PathTemplate( value="/_sdw/sign-up/", methods="GET"),
})
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWSchemaRequest extends HttpServlet {
  private static final long serialVersionUID = 269013599813011652L;
  private final ResourcesContainer res;
  private final Log log;
  private final IOStreams streams;
  private final Connection conn;
  // Key passed to publicProperties; it is the string form of the connection's client info
  // properties.
  private String                              poolIdentifier;  
  private final SchemaOverride  schemaOverride;
  private final JDBCStatements                jdbc;
  private final boolean allDependenciesEnabled;
    
  // Resolved against the localized static resources, whose container is rooted at "/".
  private static final String SDW_RESOURCE_PATH = "sign-up/index.html";
  // Status read from ORDS_SCHEMA_REQUESTS for the token; doGet serves set-password only when this
  // equals APPROVED.
  private String schemaStatus;
  private String fullName;
  
  @Inject
  SDWSchemaRequest(
      final SDWStaticResources resources, 
      final IOStreams streams, 
      final Log log,
      final @Named("ords") Connection conn,
      final JDBCStatements jdbc,
      final Statements stmts,
      final SchemaOverride  schemaOverride,
      final @Named("feature.sdw")  Boolean sdwEnabled,
      final @Named("feature.sdw.selfServiceSchema") Boolean selfServiceSchemaEnabled,
      final @Named("restEnabledSql.active") Boolean restSQLEnabled,
      final @Named("database.api.enabled")Boolean databaseAPIEnabled
           ) throws SQLException {
    this.res = ResourcesContainer.builder(resources).base("/").build();
    this.log = log;
    this.streams = streams;
    this.conn = conn;
    this.schemaOverride = schemaOverride;
    this.jdbc = jdbc;
    this.poolIdentifier = conn.getClientInfo().toString();
    // Properties are read once here, so later changes to them are not seen until a new instance is
    // built.
    List<UserOrdsProperty> publicProperties = this.schemaOverride.publicProperties(this.poolIdentifier, conn);
    for (UserOrdsProperty property : publicProperties) {
      // The flag is set when the literal key string contains the property's key and "TRUE"
      // contains its value; once set, later properties cannot clear it.
      if ("feature.sdw.module.self_service_schema.enabled".contains(property.key()) &&
              "TRUE".contains(property.value())  ) {
        this.publicPropertyEnabled = true;                
      }
    }
    //check if all dependencies are enabled
    this.allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled && selfServiceSchemaEnabled && publicPropertyEnabled;
     }
  
  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    // A disabled feature fails every GET before any database access.
    if (!allDependenciesEnabled) {
      throw new DisabledException();
    }
    String requestContextPath = getServletContext().getContextPath();
    final UriRequest uri = UriRequest.builder(req).build();
    requestContextPath = uri.getContextPath();
    String requestHash = req.getParameter("token");
    String navigation = req.getParameter("ojr");
    if ( requestHash != null ) {
     // The token is bound as a parameter and matched exactly against REQUEST_HASH.
     try (PreparedStatement  currentSchemaStmt = this.conn.prepareStatement("select full_name, status FROM ORDS_METADATA.ORDS_SCHEMA_REQUESTS WHERE REQUEST_HASH= ?")) {
       currentSchemaStmt.setString(1, requestHash);
       try (ResultSet currentSchemaRS = currentSchemaStmt.executeQuery()) {
         // Only the first matching row is read; when there is no row, status and name are not
         // assigned here.
         if (currentSchemaRS.next()) {
           schemaStatus = currentSchemaRS.getString("status");
           fullName = currentSchemaRS.getString("full_name");
         }
       } catch (SQLException e) {
         throw new InternalServerException(e);
       }
     } catch (Exception e) {
       throw new InternalServerException(e);
     }
    }
    // With ojr absent or equal to "error", the page is rendered. With ojr "set-password" and
    // status APPROVED, it is rendered too. Any other ojr value redirects; for example,
    // ojr=set-password with status PENDING goes to the error view.
    if (navigation != null && !navigation.equals("error")) {
      if (schemaStatus != null && schemaStatus.equals("APPROVED") && navigation.equals("set-password")) {
         serviceCreateSchemaTemplate(req, resp);
      } else {
        // The redirect targets the same path with only ojr=error, so the original query, including
        // the token, is dropped.
        resp.sendRedirect(req.getRequestURI() + "?ojr=error");
      }
    } else {
      serviceCreateSchemaTemplate(req, resp);
    }
  }  

  
  
  // Renders the sign-up template as raw text, with no parameters substituted; the locale is chosen
  // from the request.
  private void serviceCreateSchemaTemplate(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    final Localization l8n = Localization.choose(req);
    final Resources resources = l8n.resources(res);
    final TashResources templates = new TashResources(log, resources);
    TashTemplate template = templates.template(SDW_RESOURCE_PATH);
    final String html = template.toString();
    final Reader text = new StringReader(html);
    resp.setContentType("text/html");
    
    streams.copy(text, resp.getWriter());
    // Flushing commits the response after the whole page has been copied to the writer.
    resp.flushBuffer();
    
  }
  
  // Field initializers run before the constructor body, so this is false before the property loop
  // runs.
  private Boolean publicPropertyEnabled = false;
}
