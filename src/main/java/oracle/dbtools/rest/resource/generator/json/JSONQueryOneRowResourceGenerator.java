/*
 * Runs the request's bound query and hands the open result set to LegacyQueryOneRowResource, which
 * writes the response; this class never reads rows itself. It is registered as
 * "json/query;type=single". Any SQLException raised while opening, executing, rendering or closing
 * is mapped by ResourceGeneratorErrors to a servlet response exception, the same way the CSV
 * generator does it.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;

/**
 * Generates RESTful JSON single row query resources.
 *
 */
@Provides
@Named("json/query;type=single")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_LABEL"),
    description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_DESCRIPTION"),
    example = "select * from emp where empno = :id")
public class JSONQueryOneRowResourceGenerator
    implements
    ResourceGenerator {

    /**
     * Defines a constructor for use by dependency injection.
     * 
     * @param jdbc JDBC resources.
     * @param generator The single row query resource generator.
     */
    @Inject
    JSONQueryOneRowResourceGenerator(
        JDBCResources jdbc,
        LegacyQueryOneRowResource generator) {
        this.jdbc = jdbc;
        this.generator = generator;
    }

    @Override
    public void service(
        ResourceGeneratorMetadata metadata,
        HttpServletRequest request,
        HttpServletResponse response)
        throws
        ServletException,
        IOException {
        // The outer try also catches SQLExceptions thrown when the resources are closed, not only
        // those thrown by the query and the rendering.
        try {
            // The statement and result set stay open only for the duration of generate. The
            // renderer must finish reading the rows before it returns, because try-with-resources
            // closes both of them afterward.
            try (BindableQuery stmt = jdbc.query(metadata, request);
                ResultSet rs = stmt.executeQuery()) {
                generator.generate(request, response, rs);
            }
        } catch(SQLException e) {
            // Map the exception to an appropriate servlet response exception.
            throw ResourceGeneratorErrors.getInstance()
                                         .handle(e);
        }
    }

    /**
     * The renderer that turns the result set into the single-row JSON response.
     */
    private final LegacyQueryOneRowResource generator;
    private final JDBCResources jdbc;
}
