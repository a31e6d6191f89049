/*
 * Renames incoming parameters through a map of aliases and drops entries whose value is null,
 * collecting the rest into a multimap builder. Both package-visible overloads turn their input
 * into a stream of entries and share one private filtering pass. The implicit current-user
 * parameter is removed unless it arrived under an alias that maps to it, so sending its plain name
 * does not set it.
 */
package oracle.dbtools.rest.requests;

import java.util.Map;
import java.util.stream.Stream;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

class ParameterFiltering {
    ParameterFiltering(Map<String,String> aliases) {
        this.aliases = aliases;
    }

    ImmutableMultiMap.Builder<String,Object> filter(MultiMap<String,?> params) {
        Stream<Map.Entry<String, Object>> parameters = params.entries().stream().map(e -> (Map.Entry<String, Object>) e);
        return filter(parameters);
    }

    ImmutableMultiMap.Builder<String,Object> filter(Map<String,?> params) {
        Stream<Map.Entry<String, Object>> parameters = params.entrySet().stream().map(e -> (Map.Entry<String, Object>) e);
        return filter(parameters);
    }

    /**
     * A name missing from the aliases keeps its own name, and repeated names are added as further
     * values. Example: with aliases mapping "u" to the current-user name, the entry ("u", "x") is
     * kept as the current user with value "x", while an entry already using the current-user name
     * is dropped.
     */
    private ImmutableMultiMap.Builder<String,Object> filter(Stream<Map.Entry<String,Object>> params) {
        ImmutableMultiMap.Builder<String,Object> parameters = Immutables.multiMaps().builder();
        params.forEach(entry -> {
            String uriName = entry.getKey();
            String paramName = aliases.get(uriName);
            String name = paramName != null ? paramName : uriName;
            boolean isExplicit = paramName != null;
            Object value = entry.getValue();
            // the current user parameter is only kept when it was explicitly aliased
            if(isCurrentUserParameter(name) && ! isExplicit) {
                value = null;
            }
            if(value != null) {
                parameters.add(name, value);
            }
        });
        return parameters;
    }

    /**
     * Comparison ignores case, so any casing of the current-user name counts.
     */
    private boolean isCurrentUserParameter(String parameterName) {
        return CURRENT_USER.equalsIgnoreCase(parameterName);
    }

    private static final String CURRENT_USER = ImplicitParameter.CURRENT_USER.parameterName();
    final Map<String,String> aliases;
}
