package oracle.dbtools.rest.resource.generator;

import java.sql.Connection;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import oracle.dbtools.entrypoint.Container;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The resource generators, each a provider of {@link ResourceGenerator} named ({@code @Named}) after the source
 * type it answers. A generator is created for the request, with the request's connection.
 */
@Provides
public class ResourceGenerators {
    private final Container container;
    private final Connection connection;
    private final PathTemplates templates;

    @Inject
    public ResourceGenerators(Container container, @Optional Connection connection, @Optional PathTemplates templates) {
        this.container = container;
        this.connection = connection;
        this.templates = templates;
    }

    /** @return the generator of the source type, or null when there is none */
    public ResourceGenerator generator(String sourceType) {
        Class<? extends ResourceGenerator> type = type(sourceType);
        // Each call creates a new generator. The connection is bound both unnamed and under the
        // name "ords", so constructors asking for either get the same one.
        return type == null ? null
                : container.create(type, new Container.Bindings().bind(Connection.class, connection)
                        .bind(Connection.class, "ords", connection).bind(PathTemplates.class, templates));
    }

    /** @return the request's connection, or null outside a request */
    public Connection connection() {
        return connection;
    }

    /** @return how the generator of the source type pages its rows; not paginated when it does not say */
    public PaginationStrategy pagination(String sourceType) {
        Class<? extends ResourceGenerator> type = type(sourceType);
        // Reads the annotation off the class, without creating a generator.
        ResourceGeneratorPagination pagination = type == null ? null
                : type.getAnnotation(ResourceGeneratorPagination.class);
        return pagination == null ? PaginationStrategy.NOT_PAGINATED : pagination.value();
    }

    private Class<? extends ResourceGenerator> type(String sourceType) {
        // The first provider whose @Named value matches ignoring case wins. Unnamed providers are
        // skipped, and a null source type matches none.
        for (Class<? extends ResourceGenerator> type : container.providers(ResourceGenerator.class)) {
            Named named = type.getAnnotation(Named.class);
            if (named != null && named.value().equalsIgnoreCase(sourceType)) {
                return type;
            }
        }
        return null;
    }
}
