package oracle.dbtools.rest.swagger;

import java.io.StringReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

/**
 * Turns an OpenAPI (v3) or Swagger (v2) document into the SQL script that defines its paths as a REST module in
 * the ORDS_METADATA tables: one module (named after {@code info.title}, under the base path of {@code basePath} or
 * of the first server URL), one template per path ({@code {param}} becomes {@code :param}), one handler per
 * operation and one parameter per declared path, query or header parameter of the operation. The operations come
 * without their SQL: their handlers are empty {@code plsql/block}s, to be completed.
 */
public class SwaggerImport {
    /**
     * Other path item keys, e.g. options, head or a path-level parameters list, give no handler.
     */
    private static final Set<String> METHODS = Set.of("get", "post", "put", "delete", "patch");
    /** The parameter source types of the OpenAPI parameter locations. */
    private static final Map<String, String> KINDS = Map.of("path", "URI", "query", "URI", "header", "HEADER");

    public SwaggerImport() {
    }

    /**
     * @throws IllegalArgumentException when the document is not an OpenAPI or Swagger document with paths
     */
    public String importSwagger(String document) throws Exception {
        JsonObject api;
        try (JsonReader reader = Json.createReader(new StringReader(document))) {
            api = reader.readObject();
        }
        // Either version key is enough; its value is not checked.
        if (!api.containsKey("openapi") && !api.containsKey("swagger")) {
            throw new IllegalArgumentException("neither an OpenAPI nor a Swagger document");
        }
        JsonObject paths = api.getJsonObject("paths");
        if (paths == null) {
            throw new IllegalArgumentException("the document has no paths");
        }
        JsonObject info = api.getJsonObject("info");
        // With no info or no title the module is named "imported".
        String name = info == null ? "imported" : info.getString("title", "imported");
        String basePath = basePath(api);
        StringBuilder sql = new StringBuilder("-- REST module ").append(name).append(" imported from an ")
                .append(api.containsKey("openapi") ? "OpenAPI " + api.getString("openapi", "") : "Swagger")
                .append(" document\n");
        // The new module id is one above the highest existing id, or 1 in an empty table.
        sql.append("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status)\n")
                .append("  select coalesce(max(id), 0) + 1, ").append(literal(name)).append(", ").append(literal(basePath))
                .append(", 'PUBLISHED' from ords_metadata.user_ords_modules;\n");
        // Later statements find the module by name and take its highest id, so an older module of
        // the same name is not matched.
        String module = " from ords_metadata.user_ords_modules m, ords_metadata.user_ords_templates t where m.name = "
                + literal(name) + " and t.module_id = m.id and m.id = (select max(id) from ords_metadata.user_ords_modules"
                + " where name = " + literal(name) + ")";
        for (Map.Entry<String, JsonValue> path : paths.entrySet()) {
            if (path.getValue().getValueType() != JsonValue.ValueType.OBJECT) {
                throw new IllegalArgumentException("path " + path.getKey() + " is not an object");
            }
            // Selects this path's template row in that module; handler and parameter inserts end
            // with it.
            String template = module + " and t.uri_template = " + literal(pattern(path.getKey()));
            // max(id) over modules with this name is the module just inserted.
            sql.append("insert into ords_metadata.user_ords_templates (id, module_id, uri_template)\n  select ")
                    .append(nextId("templates")).append(", max(id), ").append(literal(pattern(path.getKey())))
                    .append(" from ords_metadata.user_ords_modules where name = ").append(literal(name)).append(";\n");
            for (Map.Entry<String, JsonValue> operation : path.getValue().asJsonObject().entrySet()) {
                // Stored upper case: "get" becomes 'GET'.
                String method = operation.getKey().toUpperCase(Locale.ROOT);
                // Compared lower-cased, so a key such as "GET" counts too.
                if (!METHODS.contains(operation.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // Every handler starts as an empty PL/SQL block to be completed.
                sql.append("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)\n  select ")
                        .append(nextId("handlers")).append(", t.id, ").append(literal(method))
                        .append(", 'plsql/block', 'begin null; end;'")
                        .append(template).append(";\n");
                JsonValue parameters = operation.getValue().asJsonObject().get("parameters");
                // An absent or non-array parameters member gives no parameters.
                for (JsonValue parameter : parameters instanceof JsonArray ? (JsonArray) parameters : JsonValue.EMPTY_JSON_ARRAY) {
                    // A parameter without "in" gives "", which is not in KINDS, so it is skipped.
                    String in = parameter.asJsonObject().getString("in", "");
                    if (!KINDS.containsKey(in)) {
                        continue;
                    }
                    // getString without a default throws when the parameter has no name.
                    String parameterName = literal(parameter.asJsonObject().getString("name"));
                    // The OpenAPI name is both name and bind variable, and every parameter is IN
                    // STRING; the first " from" of the template clause gets the handlers table
                    // added.
                    sql.append("insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name,")
                            .append(" source_type, access_method, param_type)\n  select ").append(nextId("parameters"))
                            .append(", h.id, ").append(parameterName).append(", ").append(parameterName).append(", ")
                            .append(literal(KINDS.get(in))).append(", 'IN', 'STRING'").append(template.replaceFirst(" from",
                                    " from ords_metadata.user_ords_handlers h,")).append(" and h.template_id = t.id and h.method = ")
                            .append(literal(method)).append(";\n");
                }
            }
        }
        return sql.toString();
    }

    /** @return the base path of a v2 document, else the path of the first server URL, ending with a slash */
    private static String basePath(JsonObject api) {
        String path = api.getString("basePath", null);
        if (path == null && api.containsKey("servers") && !api.getJsonArray("servers").isEmpty()) {
            JsonObject server = api.getJsonArray("servers").getJsonObject(0);
            String url = server.getString("url", "/");
            JsonObject variables = server.getJsonObject("variables");
            if (variables != null) {
                for (Map.Entry<String, JsonValue> variable : variables.entrySet()) {
                    url = url.replace("{" + variable.getKey() + "}", variable.getValue().asJsonObject().getString("default", ""));
                }
            }
            // Only the URL's path is kept; a relative url such as "/api" works as well.
            path = URI.create(url).getPath();
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // e.g. "/api" becomes "/api/"; no base path gives "/".
        return path.endsWith("/") ? path : path + "/";
    }

    /** @return the path relative to the base path, its {@code {param}} as {@code :param} */
    private static String pattern(String path) {
        // Leading slashes go because the base path ends with one: "/items/{id}" gives "items/:id".
        return path.replaceFirst("^/+", "").replaceAll("\\{([^}/]+)\\}", ":$1");
    }

    /** @return the expression of the next id of the ORDS_METADATA table USER_ORDS_{table} */
    private static String nextId(String table) {
        // Evaluated within each insert, so each row takes one above the highest id at that moment.
        return "(select coalesce(max(id), 0) + 1 from ords_metadata.user_ords_" + table + ")";
    }

    private static String literal(String text) {
        // Doubles quotes so the text stays one SQL literal: it's becomes 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }
}
