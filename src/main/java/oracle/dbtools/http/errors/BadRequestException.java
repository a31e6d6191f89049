/*
 * Signals a malformed request: answered with 400 and marked as the request's fault, with each
 * reason becoming a "name: message" line of the message.
 */
package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * The request is malformed: 400.
 */
public class BadRequestException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(Reason... reasons) {
        super(HttpServletResponse.SC_BAD_REQUEST, USER_ERROR, reasons);
    }

    /**
     * The cause keeps the underlying failure alongside the reasons.
     */
    public BadRequestException(Throwable cause, Reason... reasons) {
        super(HttpServletResponse.SC_BAD_REQUEST, USER_ERROR, cause, reasons);
    }
}
