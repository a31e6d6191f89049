/*
 * Serves static files by cutting the base path off the request path, mapping a folder to its
 * index.html, looking the file up in the resources and streaming it with a content type guessed
 * from its name. A path outside the base path, or one naming no file, throws NotFoundException so
 * the request is answered with 404.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Answers a request with the file at the request path below the base path ({@code index.html} for a folder), with
 * the content type its name implies, or 404.
 */
public final class HttpResourceHandler {
    private final Resources resources;
    private final String basePath;

    HttpResourceHandler(Resources resources, String basePath) {
        this.resources = ResourcesContainer.builder(resources).build();
        // The base path gets a slash on each side, so "docs" becomes "/docs/" and an empty base
        // becomes "/", and only whole leading segments match.
        this.basePath = basePath.isEmpty() ? "/" : "/" + basePath + "/";
    }

    /**
     * @return null: static files are open to every user
     */
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        return null;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = UriRequest.builder(request).build().getPathInfo();
        if (!path.startsWith(basePath)) {
            throw new NotFoundException();
        }
        path = path.substring(basePath.length());
        // "/docs/" leaves an empty path and "/docs/img/" leaves "img/", and both are served as
        // that folder's index.html.
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        Resource resource = resources.get(path);
        if (resource == null) {
            throw new NotFoundException();
        }
        String type = URLConnection.guessContentTypeFromName(path);
        // guessContentTypeFromName may not know .css or .js, so those get their types here, and
        // any name still unknown falls back to application/octet-stream.
        if (type == null && path.endsWith(".css")) {
            type = "text/css";
        } else if (type == null && path.endsWith(".js")) {
            type = "text/javascript";
        }
        response.setContentType(type == null ? "application/octet-stream" : type);
        try (InputStream in = resource.inputStream()) {
            in.transferTo(response.getOutputStream());
        }
    }
}
