package oracle.dbtools.common;

/**
 * A failure the program cannot go on from, such as a broken resource that
 * ships with it.
 */
public class UnrecoverableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private UnrecoverableException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the unchecked exception to throw for the cause
     */
    public static RuntimeException unrecoverable(Throwable cause) {
        // Runtime exceptions come back unwrapped so callers can write "throw unrecoverable(e)";
        // checked exceptions and errors are wrapped.
        return cause instanceof RuntimeException ? (RuntimeException) cause : new UnrecoverableException(cause);
    }
}
