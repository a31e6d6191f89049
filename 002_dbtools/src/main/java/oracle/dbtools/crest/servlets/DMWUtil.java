package oracle.dbtools.crest.servlets;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.SchemaUtil.DbObject;
import oracle.dbtools.crest.servlets.SchemaUtil.Kind;

/**
 * The Data Modeler web operations on a list of tables, views and external tables, each named {@code SCHEMA.NAME} or
 * {@code NAME} (in the signed-in user's schema): details, DDL, reports and relations.
 */
public final class DMWUtil {

    public static final String CT_JSON_UTF8 = "application/json; charset=UTF-8";
    public static final String CT_TEXT = "text/plain; charset=UTF-8";
    public static final String CT_HTML = "text/html; charset=UTF-8";
    public static final String CT_CSS = "text/css; charset=UTF-8";

    public static final String metaReportCPath = "/_sdw/modeler/metadata_cp/report";
    public static final String metaDetailsCPath = "/_sdw/modeler/metadata_cp/details";
    public static final String metaDDL_CPath = "/_sdw/modeler/metadata_cp/ddl";
    public static final String metaDBMS_MD_DDL_CPath = "/_sdw/modeler/metadata_cp/mdddl";

    /** Parameter and JSON option: take the DDL from DBMS_METADATA instead of generating it. */
    public static final String FL_USE_DBMETADATA_DDL = "useDBMetadataDDL";

    private DMWUtil() {
    }

    /**
     * Reads a JSON request body such as {@code {"table":["HR.EMP"],"view":"HR.V","useDBMetadataDDL":true}}: the
     * {@code table}, {@code view} and {@code ext_table} members (names in any case, a string or an array of strings)
     * fill the lists, every other member is returned as an option (JSON true/false, and the string "true"/"false"
     * for {@link #FL_USE_DBMETADATA_DDL}, as a Boolean).
     */
    public static Map<String, Object> processJSONReqDetails(List<String> tables, List<String> views,
            List<String> extTables, HttpServletRequest request, Logger log) throws IOException {
        Map<String, Object> options = new LinkedHashMap<>();
        JsonObject body;
        try (JsonReader reader = Json.createReader(request.getReader())) {
            body = reader.readObject();
        }
        for (Map.Entry<String, JsonValue> e : body.entrySet()) {
            String key = e.getKey().toLowerCase();
            List<String> target = key.equals("table") ? tables : key.equals("view") ? views
                    : key.equals("ext_table") ? extTables : null;
            JsonValue value = e.getValue();
            if (target != null) {
                if (value.getValueType() == JsonValue.ValueType.ARRAY) {
                    value.asJsonArray().forEach(v -> target.add(((JsonString) v).getString()));
                } else {
                    target.add(((JsonString) value).getString());
                }
            } else if (value == JsonValue.TRUE || value == JsonValue.FALSE) {
                options.put(e.getKey(), value == JsonValue.TRUE);
            } else if (value.getValueType() == JsonValue.ValueType.STRING) {
                String text = ((JsonString) value).getString();
                options.put(e.getKey(), e.getKey().equals(FL_USE_DBMETADATA_DDL) ? Boolean.valueOf(text) : text);
            } else {
                options.put(e.getKey(), value.toString());
            }
        }
        return options;
    }

    /**
     * The JSON details of the listed objects; an unknown object answers 404.
     */
    public static void returnDetails(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String[] tables, String[] views, String[] extTables, Logger log) throws SQLException, IOException {
        List<DbObject> objects = objects(conn, response, list(tables), list(views), list(extTables));
        if (objects == null) {
            return;
        }
        JsonArrayBuilder items = Json.createArrayBuilder();
        objects.forEach(o -> items.add(SchemaUtil.details(o, null)));
        response.setContentType(CT_JSON_UTF8);
        response.getWriter().append(Json.createObjectBuilder().add("items", items).build().toString());
    }

    /**
     * The generated DDL of the listed objects: tables, their foreign keys, views.
     */
    public static void returnDDL(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String[] tables, String[] views, String[] extTables, Map<String, Object> options, Logger log)
            throws SQLException, IOException {
        List<DbObject> objects = objects(conn, response, list(tables), list(views), list(extTables));
        if (objects != null) {
            response.setContentType(CT_TEXT);
            response.getWriter().append(SchemaUtil.ddl(objects, true, true));
        }
    }

    /**
     * The DDL of the listed objects from DBMS_METADATA; option or parameter {@code sqlterminator=false} leaves out
     * the semicolons.
     */
    public static void returnDBMS_MD_DDL(Connection conn, HttpServletRequest request, HttpServletResponse response,
            List<String> tables, List<String> views, List<String> extTables, Map<String, Object> options, Logger log)
            throws SQLException, IOException {
        List<DbObject> objects = objects(conn, response, tables, views, extTables);
        if (objects == null) {
            return;
        }
        Object terminator = options == null ? null : options.get("sqlterminator");
        if (terminator == null) {
            terminator = request.getParameter("sqlterminator");
        }
        StringBuilder sb = new StringBuilder();
        for (DbObject o : objects) {
            sb.append(SchemaUtil.mdDDL(conn, o, !"false".equalsIgnoreCase(String.valueOf(terminator)))).append('\n');
        }
        response.setContentType(CT_TEXT);
        response.getWriter().append(sb);
    }

    /**
     * An HTML report of the listed objects.
     */
    public static void returnReport(Connection conn, HttpServletRequest request, HttpServletResponse response,
            List<String> tables, List<String> views, List<String> extTables, Logger log)
            throws SQLException, IOException {
        List<DbObject> objects = objects(conn, response, tables, views, extTables);
        if (objects != null) {
            SchemaUtil.report(response, "Report", objects);
        }
    }

    /** See {@link SchemaUtil#returnSchemaReport}. */
    public static void returnSchemaReport(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String schema) throws SQLException, IOException {
        SchemaUtil.returnSchemaReport(conn, request, response, schema);
    }

    /** See {@link SchemaUtil#processTableDependencies}. */
    public static void processTableDependencies(Connection conn, HttpServletRequest request,
            HttpServletResponse response, String schema, String collection, String item, Logger log)
            throws SQLException, IOException {
        SchemaUtil.processTableDependencies(conn, request, response, schema, collection, item, log);
    }

    /**
     * @return {@code [schema, name]} of {@code SCHEMA.NAME}, or of {@code NAME} in the connection's user schema
     */
    static String[] qualified(Connection conn, String name) throws SQLException {
        int dot = name.indexOf('.');
        return dot < 0 ? new String[] { conn.getMetaData().getUserName(), name }
                : new String[] { name.substring(0, dot), name.substring(dot + 1) };
    }

    /**
     * @return the listed objects, or null after answering 404 when one is unknown
     */
    private static List<DbObject> objects(Connection conn, HttpServletResponse response, List<String> tables,
            List<String> views, List<String> extTables) throws SQLException, IOException {
        List<DbObject> objects = new ArrayList<>();
        String[] kinds = { Kind.TABLE, Kind.VIEW, Kind.EXTERNAL };
        List<List<String>> names = Arrays.asList(tables, views, extTables);
        for (int k = 0; k < kinds.length; k++) {
            for (String name : names.get(k) == null ? List.<String>of() : names.get(k)) {
                String[] qualified = qualified(conn, name);
                DbObject o = SchemaUtil.describe(conn, qualified[0], qualified[1], kinds[k]);
                if (o == null) {
                    SchemaUtil.notFound(response, "No such object: " + name);
                    return null;
                }
                objects.add(o);
            }
        }
        return objects;
    }

    private static List<String> list(String[] names) {
        return names == null ? List.of() : Arrays.asList(names);
    }
}
