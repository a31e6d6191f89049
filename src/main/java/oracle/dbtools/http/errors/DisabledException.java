package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource is switched off: answered as not found.
 */
public class DisabledException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public DisabledException() {
        // 404 rather than 403, so a switched-off resource looks the same as one that does not
        // exist.
        super(HttpServletResponse.SC_NOT_FOUND);
    }
}
