/*
 * Builds JDBC calls and queries for a generated REST resource from its metadata and the incoming
 * HTTP request, and binds request values to them on one connection taken at construction.
 * parameters() sets up a request parser from the metadata's input parameters and turns what it
 * reads into an immutable name-to-value map, which call() and query() then bind. queryStatement()
 * may rewrite the query from the "q" request parameter and then paginates it. outboundParameters()
 * reads the non-IN values of a finished call and splits them into headers and body values by
 * parameter kind.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.requests.RequestBodyParsing;
import oracle.dbtools.rest.requests.RequestParameters;
import oracle.dbtools.rest.requests.RequestParametersParser;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandler;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class JDBCResourcesProvider implements JDBCResources {

  private final ClauseBuilder clauseBuilder;
  /**
   * Taken once in the constructor and shared by every call and query this instance creates.
   */
  private final Connection conn;
  private final JDBCStatements jdbc;
  /**
   * Asked in iteration order by generatorMetadata; the first one that returns metadata wins.
   */
  private final Iterable<JDBCResource> jdbcResources;
  private final Maps maps;
  private final MultiMaps multiMaps;
  private final JDBCPagination pagination;
  private final RequestParameters requests;
  private final JDBCResourceStatements stmts;

  @Inject
  public JDBCResourcesProvider(ResourceGeneratorConnections connections, JDBCStatements jdbc,
      RequestParameters requests, JDBCResourceStatements stmts, JDBCPagination pagination,
      ClauseBuilder clauseBuilder, Iterable<JDBCResource> jdbcResources) {

    this.conn = connections.getConnection();
    this.jdbc = jdbc;
    this.stmts = stmts;
    this.requests = requests;
    this.maps = Immutables.maps();
    this.multiMaps = Immutables.multiMaps();
    this.pagination = pagination;
    this.clauseBuilder = clauseBuilder;
    this.jdbcResources = jdbcResources;
  }

  @Override
  public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException {
    // Request parameters are parsed before the statement is looked up, so an IOException from
    // request parsing stops the method before any call is created on the connection.
    ImmutableMap<String, Object> parameters = parameters(metadata, request);
    final Statement stmt = stmts.call(metadata);
    BindableCall call = null;
    call = jdbc.call(conn, stmt);
    call.bind(parameters);
    return call;
  }

  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource) {
    ResourceGeneratorMetadata metadata = null;
    // Stops at the first resource that returns non-null, so the order of jdbcResources decides
    // which metadata is used when more than one matches.
    for (JDBCResource jdbcResource : jdbcResources) {
      metadata = jdbcResource.generatorMetadata(chosenResource);
      if (metadata != null) {
        break;
      }
    }
    // Reached when no resource matched, including when jdbcResources is empty.
    if (metadata == null) {
      throw new IllegalStateException("Could not generate metadata for: " + chosenResource);
    }
    return metadata;
  }

  @Override
  public CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results) {
    ImmutableMap.Builder<String, Object> params = maps.<String, Object>builder();
    ImmutableMultiMap.Builder<String, String> headers = multiMaps.<String, String>builder();
    // Implicit outbound parameters of the executed statement are added first, so their values are
    // read even when the metadata does not declare them.
    metadata = withImplicitOutboundParameters(metadata, results.call().statement());
    for (ResourceGeneratorParameter parameter : metadata.parameters()) {
      // OUT and INOUT parameters are both read here; only pure IN parameters are skipped.
      if (ParameterAccess.IN != parameter.access()) {
        Object value = results.get(parameter.name(), parameter.type());
        // Null results are left out of both maps rather than written as null.
        if (value != null) {
          String alias = metadata.getAlias(parameter);
          if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
            // Header values are converted to strings, and the multimap keeps repeated aliases.
            headers.add(alias, PrimitiveTypes.string(value));
          } else {
            params.add(alias, value);
          }
        }
      }
    }
    return new CallResultsImpl(headers.build(), params.build());
  }

  /**
   * Returns the original metadata unchanged when every implicit parameter is already used, so
   * nothing is rebuilt in the common case.
   */
  private ResourceGeneratorMetadata withImplicitOutboundParameters(ResourceGeneratorMetadata metadata, Statement stmt) {
    boolean changed = false;
    ResourceGeneratorMetadata.Builder<?> modified = metadata.modify();
    for (ResourceGeneratorParameter implicitParameter : ImplicitParameter.outbound(stmt)) {
      // A name the metadata already uses keeps its declared definition, and the implicit one is
      // dropped.
      if (!metadata.uses(implicitParameter.name())) {
        modified.add(implicitParameter);
        changed = true;
      }
    }
    return changed ? modified.build() : metadata;
  }

  @Override
  public ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws IOException {
    Iterable<? extends ResourceGeneratorParameter> resourceParameters = metadata.parameters();
    JSONDBUnmarshalEventHandler.Builder parameterHander = JSONDBUnmarshalEventHandlerImpl.builder();
    ImmutableMap.Builder<String, oracle.dbtools.raptor.datatypes.DataType> datatypeMap = maps.builder();

    RequestParametersParser.Builder parser = requests.requestParser();
    // Body parsing rules come from the call statement for this metadata, even when parameters are
    // being read for a query.
    parser.requestBodyParsing(requestBodyParsing(metadata));
    parser.pattern(metadata.pattern());
    parser.filterStatement(metadata.content().text());
    parser.pagination(metadata.pagination());
    for (ResourceGeneratorParameter parameter : resourceParameters) {
      ParameterAccess access = parameter.access();
      // Only IN and INOUT parameters are configured as inputs to the parser.
      if (ParameterAccess.IN == access || ParameterAccess.INOUT == access) {
        String alias = metadata.getAlias(parameter);
        // HEADER parameters are read from the request header named by the alias, while other
        // parameters map the alias to the bind name.
        if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
          parser.header(alias, parameter.name());
        } else {
          parser.uriAliasing(alias, parameter.name());
        }
        // Only parameters with a declared datatype go into the map given to the JSON unmarshal
        // handler.
        if (parameter.datatype() != null){
          datatypeMap.add(alias, parameter.datatype());
        }

        Class<?> type = parameter.type();
        // For an array parameter the parser is given the element type, so each incoming value is
        // converted on its own. For example, a String[] parameter is registered as String.
        if (type.isArray()) {
          parser.parameterType(parameter.name(), type.getComponentType());
        } else {
          parser.parameterType(parameter.name(), type);
        }
      }
    }

    // add the implied root payload property name
    parser.impliedPayloadPropertyName(getImpliedPayloadPropertyName(metadata));
    // May be null: a name is passed only when the metadata has exactly one JSON column (see
    // getQBEJSONColumnName).
    parser.qbeJSONColumnName(getQBEJSONColumnName(metadata));

    parameterHander.dataTypeMap(datatypeMap.build());
    parser.add(parameterHander);
    RequestParametersParser requestParser = parser.build();
    MultiMap<String, ?> params = requestParser.parameters(request);
    ImmutableMap.Builder<String, Object> parameters = maps.<String, Object>builder();
    for (String parameterName : params.keySet()) {
      Class<?> type = requestParser.parameterType(parameterName);
      // When the parser reports an array type, all values for the name are gathered into one
      // Object[]. Otherwise only the single value that get returns is bound.
      if (type != null && type.isArray()) {
        Collection<?> values = params.values(parameterName);
        Object[] array = values.toArray(new Object[values.size()]);
        parameters.add(parameterName, array);
      } else {
        parameters.add(parameterName, params.get(parameterName));
      }
    }

    return parameters.build();
  }

  @Override
  public oracle.dbtools.common.stmt.jdbc.BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException {
    // The statement is built before the parameters are bound, so any filtering from "q" and any
    // pagination are already part of the text that the query is created from.
    final Statement stmt = queryStatement(metadata, request);
    ImmutableMap<String, Object> parameters = parameters(metadata, request);
    BindableQuery query = jdbc.query(conn, stmt);
    query.bind(parameters);
    return query;
  }

  @Override
  public Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request) {
    Statement stmt = stmts.query(metadata);
    String jsonFilter = request.getParameter("q");
    boolean usesQueryParameter = stmt.usesParameter("q");
    String qbeColumnName = getQBEJSONColumnName(metadata);

    // Filtering applies only when the request has a "q" value and the statement does not itself
    // declare a "q" parameter. If it does, "q" is left to be bound like any other parameter.
    if (jsonFilter != null && !usesQueryParameter) {
      FilteredSQLQuery filteredQuery;
      try {
        // With no single JSON column, a plain filter clause is built. Otherwise the filter is
        // built against that JSON column.
        if (qbeColumnName==null){
          filteredQuery = clauseBuilder.filterQuery(stmt.text(), jsonFilter);
        }else{
          filteredQuery = clauseBuilder.jsonFilterQuery(stmt.text(), jsonFilter, qbeColumnName);
        }
        // The statement text is replaced by the filtered query, and each filter value is declared
        // as a parameter typed by its value's class. A null value is declared without a type.
        Statement.Builder filtered = stmt.modify().content(filteredQuery.query());
        for (Map.Entry<String, Object> parameter : filteredQuery.values().entrySet()) {
          String name = parameter.getKey();
          Object value = parameter.getValue();
          if (value == null) {
            filtered.parameter(name);
          } else {
            filtered.parameter(name, value.getClass());
          }
        }
        stmt = filtered.build();
      } catch (FilterSyntaxException e) {
        // A malformed filter is reported to the client as a bad request instead of failing as a
        // server error.
        throw new BadRequestException(e, new Reason[0]);
      }
    }

    // Pagination is applied after filtering, so the page limits wrap the filtered query.
    stmt = pagination.paginate(stmt, metadata.pagination());
    return stmt;
  }

  /**
   * Gives the alias of the implied root parameter, or null when the metadata has none.
   */
  private String getImpliedPayloadPropertyName(ResourceGeneratorMetadata metadata) {
    ResourceGeneratorParameter impliedRootParameter = metadata.impliedRootParameter();

    String impliedRootPropertyName;
    if (impliedRootParameter != null) {
      impliedRootPropertyName = metadata.getAlias(impliedRootParameter);
    } else {
      impliedRootPropertyName = null;
    }

    return impliedRootPropertyName;
  }

  /**
   * Returns a column name only for tabular metadata with exactly one non-ignored column whose
   * datatype string is JSON. For example, columns ID (NUMBER) and DOC (JSON) yield DOC, but adding
   * a second JSON column DOC2 yields null.
   */
  private String getQBEJSONColumnName(ResourceGeneratorMetadata metadata) {
    if (metadata instanceof JDBCTabularGeneratorMetadata) {
      JDBCTabularGeneratorMetadata tabularMetadata = (JDBCTabularGeneratorMetadata)metadata;
      JDBCTabularGeneratorMetadata.Column qbeJSONColumn = null;
      for (JDBCTabularGeneratorMetadata.Column column : tabularMetadata.columns()) {
        if (!tabularMetadata.ignoredFields().contains(column.name())){
          // Columns without a datatype can never be chosen.
          if (column.datatype()==null){
            continue;
          }

          // it is a column that is not filtered and has a data type
          // is it a JSON column?
          if (column.datatype().getDataTypeString()=="JSON"){
            // have we found another one already?
            if (qbeJSONColumn!=null){
              // A second JSON column means the choice is ambiguous, so the match is cleared and
              // the scan stops.
              qbeJSONColumn=null;
              break;
            }else{
              qbeJSONColumn=column;
            }
          }
        }
      }

      if (qbeJSONColumn!=null){
        return qbeJSONColumn.name();
      }else{
        return null;
      }
    }
    return null;
  }

  private RequestBodyParsing requestBodyParsing(ResourceGeneratorMetadata metadata) {
    Statement stmt = stmts.call(metadata);
    return RequestBodyParsing.requestBodyParsing(stmt);
  }

  /**
   * Results of outboundParameters: string header values by alias, where an alias may repeat, plus
   * the non-header values by alias.
   */
  public interface CallResults extends ParameterResult {
    ImmutableMultiMap<String, String> headers();

    @Override
    ImmutableMap<String, Object> parameters();
  }

  /**
   * Holds the two built maps as given; both accessors return those same instances.
   */
  private static class CallResultsImpl implements CallResults {
    private final ImmutableMultiMap<String, String> headers;
    private final ImmutableMap<String, Object> parameters;

    public CallResultsImpl(ImmutableMultiMap<String, String> headers, ImmutableMap<String, Object> parameters) {
      this.headers = headers;
      this.parameters = parameters;
    }

    @Override
    public ImmutableMultiMap<String, String> headers() {
      return headers;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CallResultsImpl [headers=");
      builder.append(headers);
      builder.append(", parameters=");
      builder.append(parameters);
      builder.append("]");
      return builder.toString();
    }

    @Override
    public ImmutableMap<String, Object> parameters() {
      return parameters;
    }
  }
}
