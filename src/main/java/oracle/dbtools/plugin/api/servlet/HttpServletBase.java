package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An HTTP servlet that can name the authorization constraint a request must meet.
 */
public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * @return the constraint the request must meet, null when there is none
     */
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // The base class never requires a constraint; subclasses override this to return one.
        return null;
    }
}
