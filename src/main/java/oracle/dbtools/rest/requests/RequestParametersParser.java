package oracle.dbtools.rest.requests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

public interface RequestParametersParser {
    /**
     * Collects per-route configuration; build() fixes it into a parser.
     */
    public interface Builder {
        Builder requestBodyParsing(RequestBodyParsing requestBodyParsing);

        Builder filterStatement(String filterStatement);

        Builder pagination(PaginationMetadata pagination);

        /**
         * Every value of the named request header becomes a value of parameterName.
         */
        Builder header(CharSequence header, String parameterName);

        /**
         * Renames a URI or body parameter called aliasing to name. An alias is also the only way a
         * client-supplied current-user value survives filtering.
         */
        Builder uriAliasing(CharSequence aliasing, String name);

        Builder parameterType(String parameterName, Class<?> type);

        RequestParametersParser build();

        Builder pattern(RoutePattern pattern);

        Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHander);

        /**
         * The body JSON is read as the value of this property, as if wrapped in an object.
         */
        Builder impliedPayloadPropertyName(String impliedPayloadPropertyName);

        /**
         * When set, the "q" filter is built against this JSON column instead of as a plain filter.
         */
        Builder qbeJSONColumnName(String qbeJSONColumnName);
    }

    /**
     * Returns the type associated with the named parameter. Parameter values are coerced to this type when one is
     * declared.
     *
     * @param parameterName the name of the parameter
     * @return the type of the parameter
     */
    Class<?> parameterType(String parameterName);

    /**
     * Extract and prepare all of a servlet requests parameters, e.g., URI parameters, query parameters, headers,
     * JSON, or multi-part form feeds.
     *
     * @param request the servlet request to read the parameters from
     * @return the parameters from the servlet request
     * @throws IOException if parameters could not be read from the request
     */
    MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException;
}
