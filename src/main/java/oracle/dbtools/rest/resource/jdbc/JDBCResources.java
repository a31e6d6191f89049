package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Runs a handler's SQL on the request's connection, with the binds taken from the request.
 */
public interface JDBCResources {
    /** @return the handler's statement as a call, bound to the request's values */
    BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

    /** @return the metadata of a handler defined in the database */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);

    /** @return the values of the OUT parameters of a call: headers and other values */
    JDBCResourcesProvider.CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results);

    /** @return the bind values the request gives the handler's parameters */
    ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws IOException;

    /** @return the handler's query (filtered and paged as the request asks), bound to the request's values */
    BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

    /** @return the handler's query, filtered and paged as the request asks */
    Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request);
}
