package oracle.dbtools.rest.swagger;

import java.io.StringReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

/**
 * Turns an OpenAPI (v3) or Swagger (v2) document into the SQL script that defines its paths as a REST module in
 * the ORDS_METADATA tables: one module (named after {@code info.title}, under the base path of {@code basePath} or
 * of the first server URL) and one service per path and operation ({@code {param}} becomes {@code :param}). The
 * operations come without their SQL: their source type is {@code plsql/block} and their handlers are to be
 * completed.
 */
public class SwaggerImport {
    private static final Set<String> METHODS = Set.of("get", "post", "put", "delete", "patch");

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
        if (!api.containsKey("openapi") && !api.containsKey("swagger")) {
            throw new IllegalArgumentException("neither an OpenAPI nor a Swagger document");
        }
        JsonObject paths = api.getJsonObject("paths");
        if (paths == null) {
            throw new IllegalArgumentException("the document has no paths");
        }
        JsonObject info = api.getJsonObject("info");
        String name = info == null ? "imported" : info.getString("title", "imported");
        String basePath = basePath(api);
        StringBuilder sql = new StringBuilder("-- REST module ").append(name).append(" imported from an ")
                .append(api.containsKey("openapi") ? "OpenAPI " + api.getString("openapi", "") : "Swagger")
                .append(" document\n");
        sql.append("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status)\n")
                .append("  select coalesce(max(id), 0) + 1, ").append(literal(name)).append(", ").append(literal(basePath))
                .append(", 'PUBLISHED' from ords_metadata.user_ords_modules;\n");
        for (Map.Entry<String, JsonValue> path : paths.entrySet()) {
            if (path.getValue().getValueType() != JsonValue.ValueType.OBJECT) {
                throw new IllegalArgumentException("path " + path.getKey() + " is not an object");
            }
            String pattern = pattern(path.getKey());
            for (String method : path.getValue().asJsonObject().keySet()) {
                if (!METHODS.contains(method.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                sql.append("insert into ords_metadata.user_ords_services (module_id, name, base_path, pattern, method, ")
                        .append("source_type, status)\n  select max(id), ").append(literal(name)).append(", ")
                        .append(literal(basePath)).append(", ").append(literal(pattern)).append(", ")
                        .append(literal(method.toUpperCase(Locale.ROOT)))
                        .append(", 'plsql/block', 'PUBLISHED' from ords_metadata.user_ords_modules where name = ")
                        .append(literal(name)).append(";\n");
            }
        }
        return sql.toString();
    }

    /** @return the base path of a v2 document, else the path of the first server URL, ending with a slash */
    private static String basePath(JsonObject api) {
        String path = api.getString("basePath", null);
        if (path == null && api.containsKey("servers") && !api.getJsonArray("servers").isEmpty()) {
            path = URI.create(api.getJsonArray("servers").getJsonObject(0).getString("url", "/")).getPath();
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /** @return the path relative to the base path, its {@code {param}} as {@code :param} */
    private static String pattern(String path) {
        return path.replaceFirst("^/+", "").replaceAll("\\{([^}/]+)\\}", ":$1");
    }

    private static String literal(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
