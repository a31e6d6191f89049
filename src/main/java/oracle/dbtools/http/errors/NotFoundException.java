/*
 * Signals that no resource answers the request, answered with 404 and carrying no message or
 * cause.
 */
package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * No resource answers the request.
 */
public class NotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super(HttpServletResponse.SC_NOT_FOUND);
    }
}
