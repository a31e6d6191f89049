package oracle.dbtools.http.errors;

/**
 * An error that the front servlet answers with the HTTP status it carries.
 */
public class ServletResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public ServletResponseException(int status) {
        this.status = status;
    }

    public ServletResponseException(int status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
