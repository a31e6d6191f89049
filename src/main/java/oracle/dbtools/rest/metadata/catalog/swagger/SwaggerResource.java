package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;

/**
 * Turns a row of the published modules and objects ({@code id, name, base_path}) into an item of the OpenAPI
 * catalog: the name and a {@code canonical} link to the module's OpenAPI document.
 */
public class SwaggerResource implements ItemFilter {

    @Override
    public Map<String, Object> filterColumns(Map<String, Object> item) {
        Map<String, Object> filtered = new LinkedHashMap<>();
        filtered.put("name", item.get("name"));
        Object basePath = item.get("base_path");
        if (basePath != null) {
            String path = basePath.toString();
            // A base path without a leading slash gets one, so "hr/" and "/hr/" both become
            // "/open-api-catalog/hr/". The id column is never copied.
            filtered.put("$canonical", "/open-api-catalog" + (path.startsWith("/") ? path : "/" + path));
        }
        return filtered;
    }

    @Override
    public HyperlinkSet filterLinks(HyperlinkSet links) {
        return null;
    }
}
