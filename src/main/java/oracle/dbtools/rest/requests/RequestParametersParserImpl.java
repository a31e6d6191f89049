/*
 * Gathers the parameters of a servlet request into one multimap for a configured route. A Builder
 * collects the headers to read, URI aliases, declared parameter types, body parsing mode, filter
 * statement, pagination and JSON handler settings, and build fixes them into an instance.
 * parameters then merges URI or query parameters, mapped headers, the body for methods that are
 * not reads, query-filter values and pagination values. Finally it sets the current user from the
 * remote user when no explicit value exists and coerces values to their declared types.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class RequestParametersParserImpl implements RequestParametersParser {
    /**
     * Settings left unset stay null: with no pattern the route comes from the request's dispatch
     * score, with no filter statement the q filter is skipped, and with no pagination no
     * pagination values are added.
     */
    static class Builder implements RequestParametersParser.Builder {
        Builder(Dependencies dependencies) {
            this.deps = dependencies;
            this.headers = Immutables.maps().builder();
            this.parameterTypes = Immutables.maps().builder();
            this.uriAliasing = Immutables.maps().builder();
            this.parameterHandlerBuilders = Immutables.lists().builder();
            // Collections start empty and the implied payload property name starts null, so JSON
            // bodies are read without a wrapper unless one is set.
            this.impliedPayloadPropertyName = null;
        }

        @Override
        public RequestParametersParserImpl.Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHander) {
            parameterHandlerBuilders.add(parameterHander);
            return this;
        }

        @Override
        public RequestParametersParser build() {
            Map<String,String> uriAliasingMap = uriAliasing.build();
            // The payload handler builder carries the parameter handler builders and the implied
            // property name; the parser's JSON reader builds a handler from it on each read.
            JSONPayloadUnmarshalEventHandlerImpl.Builder unmarshalEventBuilder = JSONPayloadUnmarshalEventHandlerImpl.builder().parameterHandlerBuilders(parameterHandlerBuilders.build());
            unmarshalEventBuilder.impliedPayloadPropertyName(impliedPayloadPropertyName);
            // The alias map goes to ParameterFiltering, while headers and parameter types are kept
            // by the parser as built maps.
            return new RequestParametersParserImpl(deps, pattern, headers.build(), uriAliasingMap, parameterTypes.build(), parseBody, filterStmt, pagination, unmarshalEventBuilder, qbeJSONColumnName);
        }

        @Override
        public RequestParametersParserImpl.Builder filterStatement(String filterStatement) {
            this.filterStmt = filterStatement;
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder header(CharSequence header, String parameterName) {
            // Keyed by the request header name, valued by the parameter name its values are stored
            // under.
            headers.add(header.toString(), parameterName);
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder pagination(PaginationMetadata pagination) {
            this.pagination = pagination;
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder parameterType(String parameterName, Class<?> type) {
            parameterTypes.add(parameterName, type);
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder requestBodyParsing(RequestBodyParsing requestBodyParsing) {
            this.parseBody = requestBodyParsing;
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder pattern(RoutePattern pattern) {
            this.pattern = pattern;
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder uriAliasing(CharSequence aliasing, String name) {
            // Keyed by the name used in the URI or body, valued by the parameter name it is stored
            // under; only an alias can supply the current-user parameter from those sources.
            uriAliasing.add(aliasing.toString(), name);
            return this;
        }

        @Override
        public RequestParametersParserImpl.Builder impliedPayloadPropertyName(String impliedPayloadPropertyName) {
            this.impliedPayloadPropertyName = impliedPayloadPropertyName;
            return this;
        }

        @Override
        public Builder qbeJSONColumnName(String qbeJSONColumnName) {
            this.qbeJSONColumnName = qbeJSONColumnName;
            return this;
        }

        private final transient Dependencies deps;
        private final ImmutableMap.Builder<String, Class<?>> parameterTypes;
        private final ImmutableMap.Builder<String,String> uriAliasing;
        private final ImmutableMap.Builder<String, String> headers;
        private RoutePattern pattern;
        private PaginationMetadata pagination;
        private String filterStmt;
        private RequestBodyParsing parseBody;
        private String impliedPayloadPropertyName;
        private ImmutableList.Builder<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;
        private String qbeJSONColumnName;
    }

    /**
     * Services passed to every parser built from one provider: filter clause building and JDBC
     * pagination.
     */
    static class Dependencies {
        Dependencies(JSONStreams json, ClauseBuilder filters, JDBCPagination pagination) {
            this.json = new JSONPayload(json, Immutables.maps());
            this.filters = filters;
            this.pagination = pagination;
        }

        final JSONPayload json;
        final ClauseBuilder filters;
        final JDBCPagination pagination;
    }

    private RequestParametersParserImpl(Dependencies deps, RoutePattern pattern, Map<String, String> headers, Map<String,String> uriAliasing, Map<String, Class<?>> parameterTypes, RequestBodyParsing requestBodyParsing, String filterStmt, PaginationMetadata pagination,
                                        JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder, String qbeJSONColumnName) {
        this.deps = deps;
        this.pattern = pattern;
        this.headers = headers;
        this.parameterTypes = parameterTypes;
        this.requestBodyParsing = requestBodyParsing;
        this.filterStmt = filterStmt;
        this.pagination = pagination;
        // JSON bodies are read with the handler builder from the Builder, carrying the parameter
        // handlers and implied property name.
        this.JSON = new JSONPayload(new JSONStreamsProvider(), Immutables.maps(), unmarshalHanderBuilder);
        // One alias filter serves both URI and body parameters.
        parameterFiltering = new ParameterFiltering(uriAliasing);
        this.qbeJSONColumnName = qbeJSONColumnName;
    }

    @Override
    public MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException {
        // Case-insensitive, so names differing only in case collect as values of one parameter.
        ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().caseInsensitiveBuilder();

        MultiMap<String, ?> uriParameters = uriParameters(request);
        parameters.add(uriParameters);

        MultiMap<String, ?> headerParameters = headerParameters(request);
        parameters.add(headerParameters);

        // Read methods skip the body, so it is neither consumed nor bound.
        if (!isRead(request)) {
            MultiMap<String, ?> bodyParameters = bodyParameters(request);
            parameters.add(bodyParameters);
        }

        Map<String, ?> filterParameters = filterParameters(request);
        parameters.add(filterParameters);

        Map<String, ?> paginationParameters = paginationParameters(request);
        parameters.add(paginationParameters);

        // Unaliased current-user values were already dropped from URI and body, so a value found
        // here came from an alias, a mapped header, the filter or pagination. Only when none
        // exists is the remote user used: a null remote user removes the name, otherwise set
        // stores the remote user.
        String currentUser = request.getRemoteUser();
        boolean explicitCurrentUserExists = parameters.get(CURRENT_USER) != null;
        if(!explicitCurrentUserExists) {
            if(currentUser == null) {
                parameters.remove(CURRENT_USER);
            }
            else {
                parameters.set(CURRENT_USER, currentUser);
            }
        }

        // Coercion runs once on the merged map, so values from every source are converted the same
        // way.
        return coerceTypes(parameters.build());
    }

    @Override
    public Class<?> parameterType(String parameterName) {
        // Null when no type is declared, which coerceTypes treats as no conversion.
        return parameterTypes.get(parameterName);
    }

    /**
     * Values whose name has no declared type pass through unchanged. A value that cannot be
     * converted, for example the text "abc" for a name declared as an integer type, makes
     * PrimitiveTypes throw IllegalArgumentException, which becomes a bad request naming the
     * parameter and the message.
     */
    private MultiMap<String, ?> coerceTypes(ImmutableMultiMap<String, Object> parameters) {
        ImmutableMultiMap.Builder<String, Object> coerced = Immutables.multiMaps().builder();
        for(Map.Entry<String, Object> entry : parameters.entries()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            Class<?> type = parameterType(name);
            if(type != null) {
                try {
                    value = PrimitiveTypes.valueOf(value, type);
                }
                catch(java.lang.IllegalArgumentException e) {
                    throw new BadRequestException(e, Reason.reason(REQUEST, RestServicesMessages.from("INVALID_REQUEST_PARAMETER_VALUE", name, e.getMessage())));
                }
            }
            coerced.add(name, value);
        }
        return coerced.build();
    }

    /**
     * With a route pattern the parameters come from the pattern match; without one only the query
     * string is read. Either way the names go through alias filtering.
     */
    private MultiMap<String, ?> uriParameters(HttpServletRequest request) {
        RoutePattern pattern = pattern(request);
        MultiMap<String,?> uriParams;
        if( pattern == null ) {
            uriParams = UriRequest.uriRequest(request).getQueryParameters();
        }
        else {
            RoutePatternMatch match = pattern.matches(request);
            uriParams = match.parameters();
        }

        return parameterFiltering.filter(uriParams).build();
    }

    /**
     * The configured pattern wins; otherwise it comes from the dispatch score stored on the
     * request, when that score carries a pattern. A missing attribute leaves the pattern null,
     * since instanceof is false for null.
     */
    private RoutePattern pattern(HttpServletRequest request) {
        RoutePattern pattern = this.pattern;
        if(pattern == null) {
            DispatchScore score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
            if(score instanceof HasRoutePattern) {
                pattern = ((HasRoutePattern) score).pattern();
            }
        }
        return pattern;
    }

    /**
     * Picks one body source in order: form fields or JSON only under AUTOMATIC parsing, then
     * multipart under any mode, else the whole request is handed to the parsing mode to bind.
     * Fields from form, JSON or multipart pass through alias filtering; bind entries do not, and
     * are set afterwards.
     */
    private MultiMap<String, ?> bodyParameters(HttpServletRequest request) throws IOException {
        boolean isForm = isFormData(request);
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        boolean isJson = isJson(request);
        Map<String, Object> bodyBinds = null;
        Map<String, Object> fields = Immutables.maps().empty();
        if(isForm && requestBodyParsing == RequestBodyParsing.AUTOMATIC) {
            fields = formFields(request);
        }
        else if(isJson && requestBodyParsing == RequestBodyParsing.AUTOMATIC) {
            fields = jsonPayload(request);
        }
        else if(isMultipart) {
            try {
                Map<String,Object> multipartFields = new LinkedHashMap<String,Object>();
                FileItemIterator iter = fileUpload(request);
                // Text fields are read in order until the first file part, which is bound and ends
                // the loop, so parts after it are never read.
                while(iter.hasNext()) {
                    FileItemStream upload = iter.next();
                    if(!upload.isFormField()) {
                        // The file part's binding is left to the configured parsing mode.
                        bodyBinds = requestBodyParsing.bind(upload);
                        break;
                    }
                    String name = upload.getFieldName();
                    String value = null;
                    try(InputStream text = upload.openStream()) {
                        value = StreamCopy.string(text);
                    }
                    if(value != null) {
                        multipartFields.put(name, value);
                    }
                }
                fields = multipartFields;
            }
            catch(FileUploadException e) {
                throw new BadRequestException(e);
            }
        }
        else {
            bodyBinds = requestBodyParsing.bind(request);
        }
        ImmutableMultiMap.Builder<String, Object> parameters = parameterFiltering.filter(fields);
        // The content type is recorded even when the body yields no fields; it is null when the
        // request does not declare one.
        parameters.set(ImplicitParameter.CONTENT_TYPE.parameterName(), request.getContentType());
        // Bind entries are set after the fields and the content type, so a bind reusing one of
        // those names is applied last.
        if(bodyBinds != null) {
            for(Map.Entry<String, Object> bind : bodyBinds.entrySet()) {
                parameters.set(bind.getKey(), bind.getValue());
            }
        }

        return parameters.build();
    }

    /**
     * Uses the streaming iterator, so parts are read from the request as they are iterated rather
     * than stored first.
     */
    private FileItemIterator fileUpload(HttpServletRequest request) throws IOException {
        try {
            ServletFileUpload upload = new ServletFileUpload();
            return upload.getItemIterator(request);
        }
        catch(FileUploadException e) {
            throw new java.io.IOException(e);
        }
    }

    /**
     * @see ClauseBuilder#filterQuery(String, String)
     */
    private Map<String, ?> filterParameters(HttpServletRequest request) {
        Map<String, Object> filterParameters = Immutables.maps().empty();
        // Filtering needs both a q parameter and a configured filter statement; otherwise no
        // values are added. With a QBE JSON column name the filter goes through that column. The
        // filtered query's values become parameters, and a filter syntax error is a client error.
        String jsonFilter = request.getParameter("q");
        if(jsonFilter != null && filterStmt != null) {
            try {
                FilteredSQLQuery filteredQuery = qbeJSONColumnName == null ?
                    deps.filters.filterQuery(filterStmt, jsonFilter) : deps.filters.jsonFilterQuery(filterStmt, jsonFilter, qbeJSONColumnName);
                filterParameters = filteredQuery.values();
            }
            catch(FilterSyntaxException e) {
                throw new BadRequestException(e);
            }
        }
        return filterParameters;
    }

    /**
     * Keeps one value per field name, as FormFields.get returns it.
     */
    private Map<String, Object> formFields(HttpServletRequest request) {
        FormFields fields = new FormFields(request);
        ImmutableMap.Builder<String, Object> results = Immutables.maps().builder();
        for(String name : fields) {
            String value = fields.get(name);
            results.add(name, value);
        }
        return results.build();
    }

    /**
     * For each configured header, every occurrence is added as a separate value under the mapped
     * parameter name; a header absent from the request adds nothing.
     */
    private MultiMap<String, ?> headerParameters(HttpServletRequest request) {
        ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().builder();
        for(Map.Entry<String, String> header : headers.entrySet()) {
            String headerName = header.getKey();
            String parameterName = header.getValue();
            Enumeration<String> values = request.getHeaders(headerName);
            while(values.hasMoreElements()) {
                String value = values.nextElement();
                parameters.add(parameterName, value);
            }
        }
        return parameters.build();
    }

    private boolean isFormData(HttpServletRequest request) {
        ContentType requestContentType = requestContentType(request);
        return ContentTypes.FORM_DATA.matches(requestContentType);
    }

    private boolean isJson(HttpServletRequest request) {
        ContentType requestContentType = requestContentType(request);
        return ContentTypes.JSON.matches(requestContentType);
    }

    /**
     * Whether the request method only reads, in which case the request body is not parsed.
     */
    private boolean isRead(HttpServletRequest request) {
        String method = request.getMethod();
        return HttpMethod.isRead(method);
    }

    /**
     * The servlet stream is closed in the finally block even when parsing fails.
     */
    private Map<String, Object> jsonPayload(HttpServletRequest request) throws IOException {
        ServletInputStream body = request.getInputStream();
        try {
            return JSON.read(body);
        }
        finally {
            body.close();
        }
    }

    /**
     * Pagination values come from the JDBC pagination service only when metadata is set and its
     * type is not NOT_PAGINATED.
     */
    private Map<String, Object> paginationParameters(HttpServletRequest request) {
        if(pagination != null && PaginationStrategy.NOT_PAGINATED != pagination.type()) {
            return deps.pagination.paginationParameters(pagination, request);
        }
        return Immutables.maps().empty();
    }

    /**
     * Parses the raw header on each call, so isFormData and isJson each parse it separately.
     */
    private ContentType requestContentType(HttpServletRequest request) {
        return ContentType.contentType(request.getContentType());
    }

    private final String filterStmt;
    private final PaginationMetadata pagination;
    private final ParameterFiltering parameterFiltering;
    private final RequestBodyParsing requestBodyParsing;
    private final JSONPayload JSON;
    private final Map<String,String> headers;
    private final Map<String,Class<?>> parameterTypes;
    private final Dependencies deps;
    private final RoutePattern pattern;
    private final String qbeJSONColumnName;


    /**
     * Looked up in the case-insensitive merged map, so any casing of this name matches there.
     */
    private static final String CURRENT_USER = ImplicitParameter.CURRENT_USER.parameterName();
    /**
     * Reason key used for type coercion failures.
     */
    private static final String REQUEST = "request";
}
