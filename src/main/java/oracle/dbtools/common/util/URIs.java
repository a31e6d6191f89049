package oracle.dbtools.common.util;

import java.net.URI;

/**
 * Makes {@link URI}s.
 */
public final class URIs {
    private URIs() {
    }

    /**
     * @return the URI of the text; a path without a trailing slash gets one,
     *         so that relative paths resolve below it
     * @throws IllegalArgumentException when the text is not a URI
     */
    public static URI create(String text) {
        // Example: "/a" becomes "/a/", so resolving "b" gives "/a/b" rather than "/b". The slash
        // goes at the very end of the text, after any query or fragment.
        return URI.create(text.endsWith("/") ? text : text + "/");
    }
}
