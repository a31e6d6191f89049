/*
 * Servlet that serves requests for the admin resource modules loaded by StaticAdminModules. It is
 * registered as a DispatchableServlet with priority Integer.MAX_VALUE - 1. The constructor asks
 * the module set for a dispatcher built from the servlet dependencies and the resource generators.
 * Both dispatch scoring and request handling are passed straight to that dispatcher.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

@Provides(DispatchableServlet.class)
@Priority(Integer.MAX_VALUE - 1)
public class StaticAdminModulesDispatcher extends DispatchableServletBase {

  private final DispatchableServlet dispatcher;
  private static final long serialVersionUID = 1498140755873809727L;

  @Inject
  StaticAdminModulesDispatcher(
    DispatchableServletDependencies deps,
    StaticAdminModules modules,
    ResourceGenerators generators,
    ResourceGeneratorConnections connection) {
    super(deps);
    // Built once at construction from the already loaded module set, so every request reuses the
    // same routing.
    this.dispatcher = modules.metadata().dispatcher(deps, generators);
  }

  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    // The score comes entirely from the module set's dispatcher; this class adds no matching rules
    // of its own.
    return dispatcher.canDispatch(request);
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    dispatcher.service(req, resp);
  }
}
