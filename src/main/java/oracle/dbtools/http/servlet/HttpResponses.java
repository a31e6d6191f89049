package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes responses that are not sent, to run a servlet for the representation it would write.
 */
@Provides
public class HttpResponses {

    /** @return a response to the request that keeps what is written to it */
    public SyntheticHttpResponse response(HttpServletRequest request) {
        // Each call gets a new response with its own buffer, so nothing written is shared between
        // calls.
        return new SyntheticHttpResponse();
    }
}
