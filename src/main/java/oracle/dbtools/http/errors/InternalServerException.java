/*
 * Wraps a server-side failure as a 500 error; because it carries a cause, the front servlet logs
 * that cause before answering.
 */
package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * The request failed on the server side.
 */
public class InternalServerException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InternalServerException(Throwable cause) {
        super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause);
    }
}
