package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * The statements of a handler's source, with its declared parameters.
 */
@Provides
public class JDBCResourceStatements {
    private final Statements statements = new Statements();

    /** @return the source as a query */
    public Statement query(ResourceGeneratorMetadata metadata) {
        return declare(statements.query(), metadata);
    }

    /** @return the source as a call, its OUT parameters registered */
    public Statement call(ResourceGeneratorMetadata metadata) {
        return declare(statements.call(), metadata);
    }

    private static Statement declare(Statement.Builder builder, ResourceGeneratorMetadata metadata) {
        // A handler without content still gets a statement, with empty text, so its declared
        // parameters can still be bound.
        builder.content(metadata.content() == null ? "" : metadata.content().text());
        // Parameters are declared in the order the metadata lists them, each with its name, type
        // and access.
        for (ResourceGeneratorParameter parameter : metadata.parameters()) {
            builder.parameter(parameter.name(), parameter.type(), parameter.access());
        }
        return builder.build();
    }
}
