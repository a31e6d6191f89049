package oracle.dbtools.http;

/**
 * The HTTP methods.
 */
public enum HttpMethod {
    GET, HEAD, OPTIONS, POST, PUT, DELETE, PATCH;

    /** @return the method's name as it appears in a request */
    public String method() {
        return name();
    }

    /** @return whether the method only reads (it carries no body to store) */
    public static boolean isRead(String method) {
        // Matched in any case; null or any other method gives false.
        return GET.name().equalsIgnoreCase(method) || HEAD.name().equalsIgnoreCase(method)
                || OPTIONS.name().equalsIgnoreCase(method);
    }
}
