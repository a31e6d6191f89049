package oracle.dbtools.rest.resource.generator;

import java.sql.Connection;

import jakarta.inject.Inject;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The database connection of the request, on which the handlers' SQL runs.
 */
@Provides
public class ResourceGeneratorConnections {
    private final Connection connection;

    @Inject
    public ResourceGeneratorConnections(@Optional Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
