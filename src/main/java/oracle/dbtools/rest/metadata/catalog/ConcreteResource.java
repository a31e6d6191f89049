package oracle.dbtools.rest.metadata.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Turns a row of the published services ({@code name, base_path, pattern, source_type}) into a catalog item: the
 * service's name and, when its route has no parameters (a concrete resource), a {@code canonical} link to it and a
 * {@code describedby} link to its metadata.
 */
public class ConcreteResource implements ItemFilter {
    private final ResourceModulePatterns routes;

    public ConcreteResource(ResourceModulePatterns routes) {
        this.routes = routes;
    }

    @Override
    public Map<String, Object> filterColumns(Map<String, Object> item) {
        Map<String, Object> filtered = new LinkedHashMap<>();
        filtered.put("name", item.get("name"));
        String basePath = (String) item.get("base_path");
        String pattern = (String) item.get("pattern");
        // A service without a pattern gets only its name.
        if (pattern != null) {
            RoutePattern route = routes.servicePattern(basePath, pattern);
            String path = route.toString();
            // Only routes with no bind (:name), template ({name}) or wildcard (*) get links, and
            // the route must match its own text; e.g. /hr/employees/ does, /hr/employees/:id does
            // not.
            if (route.matches(path) != null && path.indexOf(':') < 0 && path.indexOf('{') < 0
                    && path.indexOf('*') < 0) {
                filtered.put("$canonical", path);
                // The metadata link is the same path under /metadata-catalog.
                filtered.put("$describedby", "/metadata-catalog" + path);
            }
        }
        return filtered;
    }

    @Override
    public HyperlinkSet filterLinks(HyperlinkSet links) {
        return null;
    }
}
