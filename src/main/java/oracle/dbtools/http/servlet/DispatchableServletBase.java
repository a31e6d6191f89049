package oracle.dbtools.http.servlet;

/**
 * Base of the dispatchable servlets, holding what they depend on.
 */
public abstract class DispatchableServletBase extends DispatchableServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not restored when the servlet is deserialized.
     */
    protected final transient DispatchableServletDependencies deps;

    protected DispatchableServletBase(DispatchableServletDependencies deps) {
        this.deps = deps;
    }
}
