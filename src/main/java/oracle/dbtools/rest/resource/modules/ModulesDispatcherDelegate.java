/*
 * Serves a request after dispatch has chosen a REST module. It reads the score the dispatching
 * servlet stored as a request attribute and narrows it to the handler of the request's HTTP
 * method. It then runs the module's JDBC pre-hook on a connection from the generators and hands
 * the request to the resource generator registered for the handler's source type. Any step that
 * cannot go on ends the request with a not-found, method-not-allowed or JDBC error.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHook;

/**
 * Answers a request that a module's handler matched: takes the handler of the request's method from the score
 * the front servlet kept, runs the module's pre-hook, and lets the resource generator of the handler's source
 * type answer.
 */
public class ModulesDispatcherDelegate {
    private final DispatchableServletDependencies deps;
    private final ResourceGenerators generators;

    public ModulesDispatcherDelegate(DispatchableServletDependencies deps, ResourceGenerators generators) {
        this.deps = deps;
        this.generators = generators;
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        DispatchScore score = (DispatchScore) request.getAttribute(DispatchableServlet.SCORE);
        // instanceof is also false when the attribute is null, so a request whose score was never
        // stored ends as not found.
        if (!(score instanceof ResourceHandlerScore)) {
            throw new NotFoundException();
        }
        ResourceHandlerScore handler;
        try {
            handler = ((ResourceHandlerScore) score).handler(request);
        } catch (MethodNotAllowedException e) {
            // The Allow header is set before rethrowing so that the error response lists the
            // methods e.allow() reports for the template.
            response.setHeader("Allow", e.allow());
            throw e;
        }
        ResourceGeneratorMetadata metadata = handler.resourceGeneratorMetadata();
        // The hook comes from the metadata the module's templates share. Only a JDBCDispatchHook
        // is run; a null hook or any other kind is skipped.
        DispatchHook hook = handler.common().hook();
        if (hook instanceof JDBCDispatchHook) {
            try {
                ((JDBCDispatchHook) hook).call(generators.connection());
            } catch (SQLException e) {
                // A failing pre-hook is turned into a servlet response exception, and the
                // generator is never reached.
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
        ResourceGenerator generator = generators.generator(metadata.sourceType());
        // A source type with no registered generator is logged as a warning and answered as not
        // found, not as a server error.
        if (generator == null) {
            deps.log().warning("no resource generator for source type " + metadata.sourceType());
            throw new NotFoundException();
        }
        generator.service(metadata, request, response);
    }
}
