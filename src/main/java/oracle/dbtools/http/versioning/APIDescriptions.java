/*
 * Indexes the injected APIDescription providers by name, keeping their injection order. A later
 * provider whose name was already seen replaces the earlier entry but keeps that entry's position.
 */
package oracle.dbtools.http.versioning;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jakarta.inject.Inject;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The versioned APIs: every provider of {@link APIDescription}, by name.
 */
@Provides
@ApplicationScoped
public class APIDescriptions {
    private final Map<String, APIDescription> apis = new LinkedHashMap<>();

    @Inject
    public APIDescriptions(Iterable<APIDescription> apis) {
        for (APIDescription api : apis) {
            this.apis.put(api.name(), api);
        }
    }

    public Set<String> names() {
        return apis.keySet();
    }

    /**
     * Returns null for a name no provider gave.
     */
    public APIDescription api(String name) {
        return apis.get(name);
    }
}
