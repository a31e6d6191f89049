package oracle.dbtools.plugin.api.routes;

import java.util.Map;

/**
 * A matched {@code @PathTemplate}: its name, its template text and the decoded parameter values.
 */
public interface PathTemplateMatch {
    String name();

    String pattern();

    /**
     * Values are already decoded, so callers must not decode them again.
     */
    Map<String, String> parameters();
}
