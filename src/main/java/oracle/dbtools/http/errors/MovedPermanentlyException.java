package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource lives at another location (answered with 301 and a Location header).
 */
public class MovedPermanentlyException extends ServletResponseException {
    private static final long serialVersionUID = 1L;
    private final String location;

    public MovedPermanentlyException(String location) {
        super(HttpServletResponse.SC_MOVED_PERMANENTLY);
        // Kept as given; the caller decides whether it is absolute or relative.
        this.location = location;
    }

    public String location() {
        return location;
    }
}
