package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.BuiltInResources;

/**
 * Provider to determine if a HttpServletRequest addresses a built-in resource.
 * 
 */
@Provides
@ApplicationScoped
public class BuiltInResourcesProvider implements BuiltInResources {

  private final List<RoutePattern> staticResourceRoutePatterns = new ArrayList<>();

  @Inject
  BuiltInResourcesProvider(RoutePatterns routePatterns, StaticManifests manifests, APIDescriptions plugins) {

    // Collects all base paths of registered APIs and creates route patterns.
    for (String name : plugins.names()) {
      String path = plugins.api(name).basePath();
      staticResourceRoutePatterns.add(routePatterns.routePattern( path.endsWith("/") ? path + "*" : path ));
    }

    // Collect any static resource paths identified in the manifest and create route patterns.
    for (String path : manifests.staticResourcePaths()) {
      staticResourceRoutePatterns.add(routePatterns.routePattern(path));
    }
  }

  @Override
  public boolean isBuiltInResource(HttpServletRequest request) {
    // Stops at the first pattern that matches. A null from matches() counts as no match.
    for (RoutePattern route : staticResourceRoutePatterns) {
      if (route.matches(request) != null) {
        return true;
      }
    }
    return false;
  }

}
