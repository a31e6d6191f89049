package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The parts of a request URI: the context path and the path within it.
 */
public final class UriRequest {
    private final String contextPath;
    private final String pathInfo;

    private UriRequest(String contextPath, String pathInfo) {
        this.contextPath = contextPath;
        this.pathInfo = pathInfo;
    }

    public static Builder builder(HttpServletRequest request) {
        return new Builder(request);
    }

    /** The context path, empty at the root context. */
    public String getContextPath() {
        return contextPath;
    }

    /** The decoded path after the context path, starting with a slash. */
    public String getPathInfo() {
        return pathInfo;
    }

    public static final class Builder {
        private final HttpServletRequest request;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        public UriRequest build() {
            final String context = request.getContextPath() == null ? "" : request.getContextPath();
            final String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
            final String info = request.getPathInfo() == null ? "" : request.getPathInfo();
            final String path = servletPath + info;
            return new UriRequest(context, path.isEmpty() ? "/" : path);
        }
    }
}
