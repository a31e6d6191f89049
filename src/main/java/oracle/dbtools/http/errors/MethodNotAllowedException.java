package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource exists but does not answer the request's method: 405, with the methods it does answer.
 */
public class MethodNotAllowedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;
    private final Iterable<String> allowedMethods;

    public MethodNotAllowedException(Iterable<String> allowedMethods) {
        super(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        this.allowedMethods = allowedMethods;
    }

    /** @return the value of the Allow header */
    public String allow() {
        // E.g. GET and POST give "GET, POST", in the iterable's order; an empty iterable gives an
        // empty value.
        return String.join(", ", allowedMethods);
    }
}
