/*
 * Splits a servlet request's URI into context path, path and raw query string, all read once when
 * Builder.build runs. build turns null parts into empty strings and joins the servlet path with
 * the path info, falling back to a single slash when both are empty. The query string is kept raw
 * and parsed again on each getQueryParameters call, with names and values decoded as UTF-8 form
 * encoding.
 */
package oracle.dbtools.http.servlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The parts of a request URI: the context path and the path within it.
 */
public final class UriRequest {
    private final String contextPath;
    private final String pathInfo;
    private final String queryString;

    private UriRequest(String contextPath, String pathInfo, String queryString) {
        this.contextPath = contextPath;
        this.pathInfo = pathInfo;
        this.queryString = queryString;
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return builder(request).build();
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

    /** The decoded parameters of the query string, in order. */
    public MultiMap<String, String> getQueryParameters() {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // A null or empty query string gives an empty map.
        if (queryString != null && !queryString.isEmpty()) {
            // Empty pairs are kept: "x&&y" adds a name "" between x and y, each with an empty
            // value.
            for (String pair : queryString.split("&")) {
                int eq = pair.indexOf('=');
                // Only the first '=' splits a pair, so "k=a=b" gives k the value "a=b"; a pair
                // with no '=' gets an empty value.
                parameters.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return parameters.build();
    }

    private static String decode(String text) {
        // URLDecoder turns '+' into a space and %XX escapes into UTF-8 bytes, and throws
        // IllegalArgumentException on a malformed escape.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static final class Builder {
        /**
         * Only the request is held; its parts are read when build is called.
         */
        private final HttpServletRequest request;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        public UriRequest build() {
            final String context = request.getContextPath() == null ? "" : request.getContextPath();
            final String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
            final String info = request.getPathInfo() == null ? "" : request.getPathInfo();
            // Example: servlet path "" and path info "/foo" give "/foo"; servlet path "/x" and no
            // path info give "/x".
            final String path = servletPath + info;
            return new UriRequest(context, path.isEmpty() ? "/" : path, request.getQueryString());
        }
    }
}
