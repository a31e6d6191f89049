/*
 * Supplies RequestParameters through dependency injection: the injected JSON, filter and
 * pagination services are bundled once into shared dependencies, and each requestParser call hands
 * them to a new builder.
 */
package oracle.dbtools.rest.requests;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class RequestParametersProvider implements RequestParameters {
    @Inject
    public RequestParametersProvider(
            JSONStreams json,
            ClauseBuilder filters,
            JDBCPagination pagination
    ) {
        deps = new RequestParametersParserImpl.Dependencies(json, filters, pagination);
    }

    @Override
    public RequestParametersParser.Builder requestParser() {
        // A new builder per call, so settings made for one route do not carry into another.
        return new RequestParametersParserImpl.Builder(deps);
    }

    private final RequestParametersParserImpl.Dependencies deps;
}
