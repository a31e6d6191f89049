package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The SQL dependencies of the resource generators, injected into the JSON generators (the generators of
 * AutoREST objects take them as {@link SQLDependencies}).
 */
@Provides
public class ResourceGeneratorSQLDependencies extends SQLDependencies {
    /**
     * Takes no arguments; the class adds no state to SQLDependencies, only its own type to inject
     * by.
     */
    @Inject
    public ResourceGeneratorSQLDependencies() {
    }
}
