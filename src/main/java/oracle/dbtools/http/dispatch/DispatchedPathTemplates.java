package oracle.dbtools.http.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The path templates of requests answered by a dispatchable servlet: the route pattern of the dispatch score the
 * front servlet kept in the request (servlets routed by {@code @PathTemplate} get their match bound instead).
 */
@Provides
public class DispatchedPathTemplates implements PathTemplates {

    /** @return the match of the request's route pattern, or null when the request was not dispatched by pattern */
    @Override
    public PathTemplateMatch matchedTemplate(HttpServletRequest request) {
        // The front servlet puts the score here when it dispatched the request; no score, or one
        // without a pattern, gives null.
        Object score = request.getAttribute(DispatchableServlet.SCORE);
        if (!(score instanceof HasRoutePattern)) {
            return null;
        }
        RoutePattern pattern = ((HasRoutePattern) score).pattern();
        // The pattern is matched again to get the parameters back; null when it does not match
        // now.
        RoutePatternMatch match = pattern.matches(request);
        if (match == null) {
            return null;
        }
        // Copied so the returned match does not share the pattern match's map.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String name : match.parameters().keySet()) {
            parameters.put(name, match.parameters().get(name));
        }
        return new PathTemplateMatch() {
            @Override
            public String name() {
                return "";
            }

            @Override
            public String pattern() {
                return pattern.toString();
            }

            @Override
            public Map<String, String> parameters() {
                return parameters;
            }
        };
    }
}
