package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * A servlet that decides itself which requests it answers. The front servlet asks every provider of this type for
 * its score and lets the best match answer; the score is kept in the request attribute {@link #SCORE}.
 */
public abstract class DispatchableServlet extends HttpServlet implements Dispatchable<ServletRequest> {
    private static final long serialVersionUID = 1L;
    /** The request attribute holding the winning {@link DispatchScore}. */
    public static final String SCORE = "oracle.dbtools.http.servlet.dispatch.score";

    /**
     * Only a matching score counts. Of the matches, the one sorting first wins, and on a tie the
     * dispatcher listed first keeps it.
     */
    @Override
    public abstract DispatchScore canDispatch(ServletRequest request);
}
