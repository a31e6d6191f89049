/*
 * Serves the static SDW web resources under /_sdw/, but only when the SDW, REST-enabled SQL and
 * database API features are all enabled. Authorization and content both go through one resource
 * handler built over SDWStaticResources with base path _sdw. A request for the bare /_sdw/ path on
 * this servlet's own context is redirected to the landing page instead.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

@Provides()
@Dispatches({
  @PathTemplate(name = "resource", value = "/_sdw/:resourcePath*", overlaps = true),
  @PathTemplate(name = "index", value = "/_sdw/")
})
public class SDWResources extends HttpServletBase {
  private final HttpResourceHandler httpResources;
  private final boolean allDependenciesEnabled;
  private static final String SDW_UI_BASE = "/_sdw/";
  private static final String SDW_LANDING = "../sql-developer";
  private static final long serialVersionUID = -7142806878758849926L;

  @Override
  public AuthorizationConstraint getConstraint(final HttpServletRequest request)
      throws ServletException, IOException {
      // Access rules come from the resource handler for each request.
      return this.httpResources.getConstraint(request);
  }

  @Inject
  SDWResources(
      SDWStaticResources resources,
      HttpResources httpResources,
      @Named("feature.sdw") Boolean sdwEnabled,
      @Named("restEnabledSql.active") Boolean restSQLEnabled,
      @Named("database.api.enabled") Boolean databaseAPIEnabled) {

    this.httpResources = httpResources.serve(resources).basePath("_sdw").build();
    // Computed once at construction, so the feature flags stay fixed for this servlet's lifetime.
    this.allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!this.allDependenciesEnabled)
      throw new DisabledException();
    String requestContextPath = "/ords/resteasy";
    requestContextPath = "/ords";
    final String servletContextPath = getServletContext().getContextPath();
    final UriRequest uri = UriRequest.builder(req).build();
    requestContextPath = uri.getContextPath();
    // Only the exact path /_sdw/, on a request whose context matches the servlet context, gets a
    // permanent redirect. ../sql-developer resolves against /_sdw/ to the sibling sql-developer
    // path under the same context.
    if (SDW_UI_BASE.equals(uri.getPathInfo()) && servletContextPath.equals(requestContextPath)) {
      throw new MovedPermanentlyException(SDW_LANDING);
    }
    // Every other path is served from the static resources, including /_sdw/ reached through a
    // different context path.
    httpResources.service(req, resp);
  }
}
