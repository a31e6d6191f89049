/*
 * Lets a dispatcher built from XML module documents stand as a servlet: canDispatch and service
 * both forward to that one dispatcher. The Builder adds each document, with its optional API, to
 * an XMLResourceModuleSet builder. On build it turns the set into a dispatcher that uses the
 * module dependencies' resource generators. Documents added after build do not reach a delegate
 * that was already built.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * A dispatcher over a given set of module documents.
 */
public final class ResourceModuleDelegate extends DispatchableServletBase {
    private static final long serialVersionUID = 1L;
    /**
     * Marked transient, so the dispatcher is left out when the servlet is serialized.
     */
    private final transient DispatchableServlet dispatcher;

    /**
     * Private, so instances come only from Builder.build().
     */
    private ResourceModuleDelegate(DispatchableServletDependencies deps, DispatchableServlet dispatcher) {
        super(deps);
        this.dispatcher = dispatcher;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        return dispatcher.canDispatch(request);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        dispatcher.service(request, response);
    }

    public static class Builder {
        private final XMLResourceModuleSet.Dependencies modules;
        private final DispatchableServletDependencies deps;
        private final XMLResourceModuleSet.Builder set;

        public Builder(XMLResourceModuleSet.Dependencies modules, DispatchableServletDependencies deps) {
            this.modules = modules;
            this.deps = deps;
            this.set = new XMLResourceModuleSet.Builder(modules);
        }

        /** @param api the API the module belongs to, or null */
        public Builder add(APIDescription api, InputStream module) throws IOException {
            // The servlet dependencies' log is passed along with each document.
            set.add(api, module, deps.log());
            return this;
        }

        public ResourceModuleDelegate build() {
            // Each call builds the set again and wraps a new dispatcher.
            return new ResourceModuleDelegate(deps, set.build().dispatcher(deps, modules.resourceGenerators));
        }
    }
}
