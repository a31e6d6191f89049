package oracle.dbtools.common.http;

/**
 * HTTP status codes the services answer errors with.
 */
public final class HttpErrorCodes {
    /**
     * No instances; the class only holds constants.
     */
    private HttpErrorCodes() {
    }

    /** A resource defined by a user failed while it ran: an internal server error. */
    public static final int USER_DEFINED_RESOURCE_ERROR = 500;
}
