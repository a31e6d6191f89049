package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a servlet which of its {@code @PathTemplate}s the request matched.
 */
public interface PathTemplates {
    /**
     * Call with the request being served; the match belongs to that request.
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
