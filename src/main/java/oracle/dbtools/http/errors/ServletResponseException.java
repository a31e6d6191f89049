package oracle.dbtools.http.errors;

import oracle.dbtools.common.errors.Problem;

/**
 * An error that the front servlet answers with the HTTP status it carries.
 */
public class ServletResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /** Marks an error caused by the request rather than by the server. */
    protected static final boolean USER_ERROR = true;
    private final int status;

    public ServletResponseException(int status) {
        this.status = status;
    }

    public ServletResponseException(int status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    /**
     * @param userError whether the request caused the error
     * @param reasons   what in the request went wrong; they make the message
     */
    public ServletResponseException(int status, boolean userError, Throwable cause, Reason... reasons) {
        // The reasons become the message, with one line per reason. No reasons give a null
        // message.
        super(Reason.text(reasons), cause);
        this.status = status;
    }

    public ServletResponseException(int status, boolean userError, Reason... reasons) {
        this(status, userError, null, reasons);
    }

    /** An occurrence of a problem: its status, message and cause. */
    public ServletResponseException(Problem.Instance problem) {
        // The status, message and cause all come from the problem instance.
        super(problem.message(), problem.exception());
        this.status = problem.status();
    }

    /**
     * FrontServlet.fail answers with this status through sendError and does not send the message.
     */
    public int status() {
        return status;
    }
}
