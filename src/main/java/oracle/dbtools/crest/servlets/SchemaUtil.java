/*
 * Reads tables, views and external tables from the Oracle data dictionary into DbObject models and
 * writes them out as paged JSON listings, JSON details, generated or DBMS_METADATA DDL,
 * foreign-key relations, HTML reports, an SVG diagram and a JSON data guide. Lookups go through
 * describe(), which checks that the name exists in its collection before read() loads comments,
 * columns, constraints and indexes with a series of queries; schemaObjects() reads every object of
 * a schema the same way. The renderers only read the models, so one model can feed details, DDL
 * and reports alike. Every query goes through rows(), which binds the non-null arguments and
 * returns each row as a map keyed by column label. The only static state is COLLECTIONS, filled
 * once when the class loads.
 */
package oracle.dbtools.crest.servlets;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;

/**
 * The Data Modeler web metadata: schemas, their tables, views and external tables, their details, DDL, relations,
 * reports and diagrams, all read from the database dictionary views (ALL_USERS, ALL_TABLES, ALL_VIEWS,
 * ALL_EXTERNAL_TABLES, ALL_TAB_COLUMNS, ALL_CONSTRAINTS, ALL_CONS_COLUMNS, ALL_INDEXES, ALL_IND_COLUMNS,
 * ALL_TAB_COMMENTS, ALL_COL_COMMENTS, USER_TABLESPACES, ALL_DIRECTORIES and DBMS_METADATA.GET_DDL).
 */
public final class SchemaUtil {

    /** Page size when the request gives no {@code limit}. */
    static final int DEFAULT_LIMIT = 25;

    /** The collections of a schema and the kind of object each holds. */
    static final Map<String, String> COLLECTIONS = new LinkedHashMap<>();
    static {
        // The insertion order (tables, views, external tables) is the order of collection listings
        // and of schemaObjects(); the keys are the URL segments.
        COLLECTIONS.put("tables", Kind.TABLE);
        COLLECTIONS.put("views", Kind.VIEW);
        COLLECTIONS.put("external_tables", Kind.EXTERNAL);
    }

    /**
     * The entries listed under the metadata root, each with a self link.
     */
    private static final String[] DIRECTS = { "schemas", "tablespaces", "directories" };

    /** Separates path and type in the data guide's keys, sorting a path before its longer paths. */
    private static final char TYPE_SEPARATOR = '\0';

    private SchemaUtil() {
    }

    /** Object kinds, named as DBMS_METADATA names them. */
    static final class Kind {
        /**
         * These strings are stored in DbObject.kind, shown in reports and passed by mdDDL to
         * choose the GET_DDL type.
         */
        static final String TABLE = "TABLE";
        static final String VIEW = "VIEW";
        static final String EXTERNAL = "EXTERNAL TABLE";
    }

    // ------------------------------------------------------------------ listings

    /**
     * @return links to the collections under the metadata root
     */
    public static String getMetadataDirects(String url, Logger log) {
        JsonArrayBuilder items = Json.createArrayBuilder();
        for (String name : DIRECTS) {
            // Each entry is the name plus a self link at url/name.
            items.add(Json.createObjectBuilder().add("name", name).add("links", links("self", url + "/" + name)));
        }
        return Json.createObjectBuilder().add("items", items).add("links", links("self", url)).build().toString();
    }

    /**
     * @return a page of the database's schemas; {@code expanded} adds each schema's collections, {@code shortForm}
     *         leaves out the links
     */
    public static String getPaginatedSchemasResponse(Connection conn, HttpServletRequest request, String url,
            boolean expanded, boolean shortForm, boolean queryMode, Logger log) throws SQLException {
        // Without a connection the page is empty rather than an error; a null pattern lists every
        // schema in name order.
        List<String> names = conn == null ? List.of() : schemas(conn, null);
        return page(request, url, names, name -> {
            JsonObjectBuilder item = Json.createObjectBuilder().add("name", name);
            if (expanded) {
                item.add("collections", collections(url + "/" + name, shortForm));
            }
            if (!shortForm) {
                item.add("links", links("self", url + "/" + name));
            }
            return item;
        }).toString();
    }

    /**
     * @return a page of the database's tablespaces ({@code type} "tablespace") or directory objects ("directory")
     */
    public static String getPaginatedNonSchemaObjectsResponse(Connection conn, HttpServletRequest request, String url,
            String type, boolean expanded, boolean shortForm, boolean queryMode, Logger log) throws SQLException {
        final String sql;
        if ("tablespace".equals(type)) {
            sql = "SELECT TABLESPACE_NAME, STATUS, CONTENTS FROM USER_TABLESPACES ORDER BY TABLESPACE_NAME";
        } else if ("directory".equals(type)) {
            sql = "SELECT DIRECTORY_NAME, DIRECTORY_PATH, OWNER FROM ALL_DIRECTORIES ORDER BY DIRECTORY_NAME";
        } else {
            // Any type other than the two known ones throws IllegalArgumentException before any
            // query runs.
            throw new IllegalArgumentException(type);
        }
        // Both queries put the name column first, which the item writer depends on.
        List<Map<String, String>> rows = conn == null ? List.of() : rows(conn, sql);
        return page(request, url, rows, row -> {
            JsonObjectBuilder item = Json.createObjectBuilder();
            boolean first = true;
            for (Map.Entry<String, String> e : row.entrySet()) {
                // The first column is always written as "name"; the other columns appear only when
                // expanded, keyed by their lower-cased label. A directory row thus gives name,
                // directory_path and owner, in the order that rows() keeps.
                if (first || expanded) {
                    put(item, first ? "name" : e.getKey().toLowerCase(), e.getValue());
                }
                first = false;
            }
            if (!shortForm) {
                // The link uses the first column's value, the same value as "name".
                item.add("links", links("self", url + "/" + row.values().iterator().next()));
            }
            return item;
        }).toString();
    }

    /**
     * @return the collections of a schema with their links
     */
    public static String getSchemaAndCollections(String url, String schema, boolean shortForm, Logger log) {
        // No paging: a schema always has exactly the COLLECTIONS entries.
        return Json.createObjectBuilder().add("name", schema).add("items", collections(url, shortForm))
                .add("links", links("self", url)).build().toString();
    }

    /**
     * Answers a query: the schemas whose names are like {@code schema}, or, below a collection, the objects whose
     * names are like {@code item}. Outside query mode the names must match exactly.
     */
    public static void processSchemaQueryRequest(Connection conn, HttpServletRequest request,
            HttpServletResponse response, ServletContext context, String url, boolean queryMode, Logger log)
            throws SQLException, IOException {
        response.setContentType(DMWUtil.CT_JSON_UTF8);
        // The URL must contain "/schemas". ".../schemas/HR/tables" gives base ".../schemas" and
        // path [HR, tables].
        int at = url.indexOf("/schemas");
        String base = url.substring(0, at + "/schemas".length());
        String[] path = url.substring(base.length()).replaceFirst("^/", "").split("/");
        String item = request.getParameter("item");
        // Two path segments plus an item parameter make an object query; anything else is a schema
        // query.
        if (path.length == 2 && item != null) {
            String schema = path[0];
            String kind = COLLECTIONS.get(path[1]);
            if (kind == null || !schemaExists(conn, schema)) {
                notFound(response, "No such collection: " + schema + "/" + path[1]);
                return;
            }
            // In query mode the item is a LIKE pattern, so % and _ act as wildcards. Otherwise
            // every name is fetched and retainAll keeps only an exact match, leaving at most one.
            List<String> names = objectNames(conn, schema, kind, queryMode ? item : null);
            if (!queryMode) {
                names.retainAll(List.of(item));
            }
            String collectionUrl = base + "/" + schema + "/" + path[1];
            // Item links are built under the collection, while the paging links use the request
            // URL.
            response.getWriter().append(page(request, url, names, name -> Json.createObjectBuilder()
                    .add("name", name).add("links", links("self", collectionUrl + "/" + name))).toString());
            return;
        }
        String schema = request.getParameter("schema");
        // In query mode a missing schema parameter means no filter, so every schema is listed.
        List<String> names = schemas(conn, queryMode ? schema : null);
        if (!queryMode) {
            names.retainAll(List.of(schema));
        }
        response.getWriter().append(page(request, url, names, name -> Json.createObjectBuilder().add("name", name)
                .add("links", links("self", base + "/" + name))).toString());
    }

    /**
     * Without an item: a page of the collection's objects. With one: its details as JSON, or its DDL (generated, or
     * from DBMS_METADATA when {@code mdddl}). An unknown schema, collection or item answers 404.
     */
    public static void processMetaSchemaCollections(Connection conn, HttpServletRequest request,
            HttpServletResponse response, String schema, String collection, String item, boolean ddl, boolean mdddl,
            Logger log) throws SQLException, IOException {
        // The trailing slash is removed so that the item links get no double slash.
        String url = request.getRequestURL().toString().replaceFirst("/$", "");
        String kind = COLLECTIONS.get(collection);
        if (kind == null || !schemaExists(conn, schema)) {
            notFound(response, "No such collection: " + schema + "/" + collection);
            return;
        }
        if (item == null) {
            response.setContentType(DMWUtil.CT_JSON_UTF8);
            response.getWriter().append(page(request, url, objectNames(conn, schema, kind, null),
                    name -> Json.createObjectBuilder().add("name", name).add("links", links("self", url + "/" + name)))
                    .toString());
            return;
        }
        // describe() tries the item as given and then upper-cased, so "emp" finds EMP.
        DbObject object = describe(conn, schema, item, kind);
        if (object == null) {
            notFound(response, "No such object: " + schema + "." + item);
            return;
        }
        if (ddl) {
            response.setContentType(DMWUtil.CT_TEXT);
            // The generated DDL here includes the object's foreign keys.
            response.getWriter().append(mdddl ? mdDDL(conn, object, true) : ddl(object, true));
        } else {
            // Links point at the object itself, so a "/details" suffix is removed.
            String itemUrl = url.replaceFirst("/details$", "");
            response.setContentType(DMWUtil.CT_JSON_UTF8);
            response.getWriter().append(details(object, itemUrl).toString());
        }
    }

    // ------------------------------------------------------------------ relations

    /**
     * The foreign key relations of a table: the tables it references and the tables that reference it.
     */
    public static void processTableDependencies(Connection conn, HttpServletRequest request,
            HttpServletResponse response, String schema, String collection, String item, Logger log)
            throws SQLException, IOException {
        // dependencyRoot has already answered 404 when this is null, or has set the JSON content
        // type otherwise.
        DbObject object = dependencyRoot(conn, response, schema, collection, item);
        if (object == null) {
            return;
        }
        JsonArrayBuilder references = Json.createArrayBuilder();
        // For its own foreign keys the other table is the referenced one; for incoming keys it is
        // the table that owns the key.
        for (Constraint fk : object.foreignKeys) {
            references.add(relation(fk, fk.rOwner, fk.rTable));
        }
        JsonArrayBuilder referencedBy = Json.createArrayBuilder();
        // Foreign keys of any table that point at this table's primary or unique keys.
        for (Constraint fk : referencingKeys(conn, object.schema, object.name)) {
            referencedBy.add(relation(fk, fk.owner, fk.table));
        }
        response.getWriter().append(Json.createObjectBuilder().add("schema", object.schema).add("name", object.name)
                .add("references", references).add("referencedBy", referencedBy).build().toString());
    }

    /**
     * The star schema around a table taken as the fact: the tables its foreign keys reference as dimensions, and
     * theirs in turn (a snowflake), each table once.
     */
    public static void processTableDependenciesStarSchema(Connection conn, HttpServletRequest request,
            HttpServletResponse response, String schema, String collection, String item, Logger log)
            throws SQLException, IOException {
        DbObject fact = dependencyRoot(conn, response, schema, collection, item);
        if (fact == null) {
            return;
        }
        Set<String> seen = new LinkedHashSet<>();
        // Adding the fact first keeps a foreign key that leads back to it from listing it as a
        // dimension.
        seen.add(fact.schema + "." + fact.name);
        response.getWriter().append(Json.createObjectBuilder().add("fact", fact.schema + "." + fact.name)
                .add("dimensions", dimensions(conn, fact, seen)).build().toString());
    }

    private static DbObject dependencyRoot(Connection conn, HttpServletResponse response, String schema,
            String collection, String item) throws SQLException, IOException {
        String kind = COLLECTIONS.get(collection);
        DbObject object = kind == null ? null : describe(conn, schema, item, kind);
        if (object == null) {
            notFound(response, "No such object: " + schema + "/" + collection + "/" + item);
        } else {
            response.setContentType(DMWUtil.CT_JSON_UTF8);
        }
        return object;
    }

    /**
     * Depth-first: seen is updated before the referenced table is described, so each table appears
     * once, under the first path that reaches it, and cycles end. A referenced table that
     * describe() cannot find as a TABLE is skipped but stays in seen.
     */
    private static JsonArrayBuilder dimensions(Connection conn, DbObject table, Set<String> seen) throws SQLException {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (Constraint fk : table.foreignKeys) {
            if (!seen.add(fk.rOwner + "." + fk.rTable)) {
                continue;
            }
            DbObject dimension = describe(conn, fk.rOwner, fk.rTable, Kind.TABLE);
            if (dimension == null) {
                continue;
            }
            result.add(Json.createObjectBuilder().add("name", fk.rOwner + "." + fk.rTable).add("foreignKey", fk.name)
                    .add("columns", strings(fk.columns)).add("referencedColumns", strings(fk.rColumns))
                    .add("dimensions", dimensions(conn, dimension, seen)));
        }
        return result;
    }

    private static JsonObjectBuilder relation(Constraint fk, String otherSchema, String otherTable) {
        JsonObjectBuilder b = Json.createObjectBuilder().add("foreignKey", fk.name).add("schema", otherSchema)
                .add("name", otherTable).add("columns", strings(fk.columns))
                .add("referencedColumns", strings(fk.rColumns));
        // A null delete rule is written as JSON null.
        put(b, "deleteRule", fk.deleteRule);
        return b;
    }

    // ------------------------------------------------------------------ DDL, reports, diagrams

    /**
     * The generated DDL of a whole schema: tables, then foreign keys, then views. Parameters {@code fk=false} and
     * {@code views=false} leave those out.
     */
    public static void returnSchema_DDL(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String schema, Logger log) throws SQLException, IOException {
        // schemaObjects has already answered 404 when this is null.
        List<DbObject> objects = schemaObjects(conn, response, schema);
        if (objects == null) {
            return;
        }
        // Any value other than "false" in any case, including a missing parameter, keeps the
        // foreign keys or views.
        boolean fks = !"false".equalsIgnoreCase(request.getParameter("fk"));
        boolean views = !"false".equalsIgnoreCase(request.getParameter("views"));
        response.setContentType(DMWUtil.CT_TEXT);
        response.getWriter().append(ddl(objects, fks, views));
    }

    /**
     * The DDL of a whole schema from DBMS_METADATA; {@code sqlterminator=false} leaves out the semicolons.
     */
    public static void returnDBMS_MD_Schema_DDL(Connection conn, HttpServletRequest request,
            HttpServletResponse response, String schema, Logger log) throws SQLException, IOException {
        List<DbObject> objects = schemaObjects(conn, response, schema);
        if (objects == null) {
            return;
        }
        // Semicolons are added unless the parameter is "false" in any case.
        boolean terminator = !"false".equalsIgnoreCase(request.getParameter("sqlterminator"));
        StringBuilder sb = new StringBuilder();
        for (DbObject o : objects) {
            sb.append(mdDDL(conn, o, terminator)).append('\n');
        }
        response.setContentType(DMWUtil.CT_TEXT);
        response.getWriter().append(sb);
    }

    /**
     * An HTML report of a schema's tables, views and external tables.
     */
    public static void returnSchemaReport(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String schema) throws SQLException, IOException {
        List<DbObject> objects = schemaObjects(conn, response, schema);
        if (objects != null) {
            // The title is "Schema " followed by the schema name.
            report(response, "Schema " + schema, objects);
        }
    }

    /**
     * An HTML page with an SVG diagram of a schema's tables and the foreign keys between them.
     */
    public static void returnSchemaDiagram(Connection conn, HttpServletRequest request, HttpServletResponse response,
            String schema) throws SQLException, IOException {
        List<DbObject> objects = schemaObjects(conn, response, schema);
        if (objects == null) {
            return;
        }
        // Boxes are 240 wide with 60 between them, four to a row, and each text line is 16 high.
        final int width = 240, gap = 60, perRow = 4, line = 16;
        Map<String, int[]> boxes = new LinkedHashMap<>();
        StringBuilder shapes = new StringBuilder();
        int x = gap, y = gap, rowHeight = 0, maxX = 0;
        for (DbObject o : objects) {
            // A title line plus one line per column plus 8 of padding: three columns give 16 × 4 +
            // 8 = 72.
            int height = line * (o.columns.size() + 1) + 8;
            boxes.put(o.schema + "." + o.name, new int[] { x, y, width, height });
            shapes.append("<g class=\"").append(o.kind.equals(Kind.VIEW) ? "view" : "table").append("\">")
                    .append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#fff\" stroke=\"#333\"/>",
                            x, y, width, height))
                    .append(String.format("<text x=\"%d\" y=\"%d\" font-weight=\"bold\">%s</text>", x + 6, y + line,
                            html(o.name)));
            // The title baseline is at y + 16, and each column line is 16 lower than the one
            // before.
            int cy = y + line;
            for (Column c : o.columns) {
                cy += line;
                // "#" marks a primary key column.
                shapes.append(String.format("<text x=\"%d\" y=\"%d\">%s%s %s</text>", x + 6, cy,
                        o.primaryKey != null && o.primaryKey.columns.contains(c.name) ? "#" : "", html(c.name),
                        html(c.typeText())));
            }
            shapes.append("</g>\n");
            rowHeight = Math.max(rowHeight, height);
            maxX = Math.max(maxX, x + width + gap);
            // The row wraps after every fourth box, and y moves down by the tallest box in the row
            // plus the gap. The x positions are 60, 360, 660 and 960, and maxX then reaches 960 +
            // 240 + 60 = 1260.
            if (boxes.size() % perRow == 0) {
                x = gap;
                y += rowHeight + gap;
                rowHeight = 0;
            } else {
                x += width + gap;
            }
        }
        StringBuilder lines = new StringBuilder();
        for (DbObject o : objects) {
            for (Constraint fk : o.foreignKeys) {
                int[] from = boxes.get(o.schema + "." + o.name);
                int[] to = boxes.get(fk.rOwner + "." + fk.rTable);
                // A line is drawn only when the referenced table is in this schema; it joins the
                // two box centres.
                if (to != null) {
                    lines.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#06c\"><title>%s</title></line>\n",
                            from[0] + from[2] / 2, from[1] + from[3] / 2, to[0] + to[2] / 2, to[1] + to[3] / 2,
                            html(fk.name)));
                }
            }
        }
        // The height covers the last row plus a bottom gap. An empty schema gives 60 + 0 + 60 =
        // 120, and the width falls back to 2 × 60 = 120.
        int height = y + rowHeight + gap;
        response.setContentType(DMWUtil.CT_HTML);
        response.getWriter().append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Diagram ")
                .append(html(schema)).append("</title></head><body>\n<h1>").append(html(schema)).append("</h1>\n")
                .append(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" font-family=\"sans-serif\" font-size=\"12\">\n",
                        Math.max(maxX, 2 * gap), height))
                .append(lines).append(shapes).append("</svg>\n</body></html>\n");
    }

    // ------------------------------------------------------------------ data guide

    /**
     * The data guide of a JSON column ({@code table=[SCHEMA.]TABLE&column=COLUMN}), in flat form: one entry per
     * path and type, with the longest value length rounded up to a power of two.
     */
    public static void processRequest(Connection conn, HttpServletRequest request, HttpServletResponse response,
            Logger log) throws SQLException, IOException {
        String table = request.getParameter("table");
        String column = request.getParameter("column");
        if (table == null || column == null) {
            // Both parameters are checked before any query runs.
            error(response, HttpServletResponse.SC_BAD_REQUEST, "The parameters table and column are required");
            return;
        }
        // The table parameter is split as SCHEMA.NAME or falls back to the user's schema; only a
        // plain table is accepted, not a view or an external table.
        String[] name = DMWUtil.qualified(conn, table);
        DbObject object = describe(conn, name[0], name[1], Kind.TABLE);
        // The column matches exactly or in upper case.
        Column col = object == null ? null : object.column(column);
        if (col == null) {
            notFound(response, "No such column: " + table + "." + column);
            return;
        }
        // The TreeMap orders the keys path, separator, type. Because the separator sorts below
        // ".", "$.a" then string comes before "$.a.b" then number, so each path comes before its
        // children.
        Map<String, long[]> guide = new TreeMap<>();
        // The names come from the dictionary and are quoted, with any embedded quotes doubled.
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + quote(col.name) + " FROM "
                + quote(object.schema) + "." + quote(object.name)); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String text = rs.getString(1);
                // NULL and blank values are skipped, so an empty column gives an empty array.
                if (text == null || text.isBlank()) {
                    continue;
                }
                try (JsonReader reader = Json.createReader(new StringReader(text))) {
                    guide(reader.readValue(), "$", guide);
                } catch (RuntimeException notJson) {
                    // a value that is not JSON adds nothing to the guide
                }
            }
        }
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (Map.Entry<String, long[]> e : guide.entrySet()) {
            // The last separator divides the key back into path and type.
            int split = e.getKey().lastIndexOf(TYPE_SEPARATOR);
            JsonObjectBuilder entry = Json.createObjectBuilder().add("o:path", e.getKey().substring(0, split))
                    .add("type", e.getKey().substring(split + 1));
            // A length of 0 means no scalar text was longer than 0, as for objects, arrays or
            // empty strings, so no o:length is written.
            if (e.getValue()[0] > 0) {
                long length = 1;
                // Rounds up to a power of two: 5 gives 8, 8 stays 8 and 1 stays 1.
                while (length < e.getValue()[0]) {
                    length <<= 1;
                }
                entry.add("o:length", length);
            }
            result.add(entry);
        }
        response.setContentType(DMWUtil.CT_JSON_UTF8);
        response.getWriter().append(result.build().toString());
    }

    /**
     * The root object gets no entry of its own; its members become "$.key". An array records an
     * "array" entry, then its object elements' members go to path.key (no [*]), nested arrays
     * recurse at path[*], and scalars go to path[*]. {"a":[1,{"b":"xy"}]} gives $.a array, $.a[*]
     * number of length 1 and $.a.b string of length 2.
     */
    private static void guide(JsonValue value, String path, Map<String, long[]> guide) {
        switch (value.getValueType()) {
        case OBJECT:
            // A root array or a root scalar, unlike a root object, is recorded at "$" itself.
            if (!"$".equals(path)) {
                guide.computeIfAbsent(path + TYPE_SEPARATOR + "object", k -> new long[1]);
            }
            for (Map.Entry<String, JsonValue> e : value.asJsonObject().entrySet()) {
                guide(e.getValue(), path + "." + e.getKey(), guide);
            }
            break;
        case ARRAY:
            guide.computeIfAbsent(path + TYPE_SEPARATOR + "array", k -> new long[1]);
            for (JsonValue element : value.asJsonArray()) {
                if (element.getValueType() == JsonValue.ValueType.OBJECT) {
                    for (Map.Entry<String, JsonValue> e : element.asJsonObject().entrySet()) {
                        guide(e.getValue(), path + "." + e.getKey(), guide);
                    }
                } else if (element.getValueType() == JsonValue.ValueType.ARRAY) {
                    guide(element, path + "[*]", guide);
                } else {
                    scalar(element, path + "[*]", guide);
                }
            }
            break;
        default:
            scalar(value, path, guide);
        }
    }

    /**
     * Only scalars arrive here, so the default covers true and false.
     */
    private static void scalar(JsonValue value, String path, Map<String, long[]> guide) {
        String type;
        switch (value.getValueType()) {
        case STRING: type = "string"; break;
        case NUMBER: type = "number"; break;
        case NULL: type = "null"; break;
        default: type = "boolean";
        }
        // Strings are measured without their quotes; other values by their JSON text, so 12.5,
        // true and null each measure 4.
        String text = value.getValueType() == JsonValue.ValueType.STRING ? ((jakarta.json.JsonString) value).getString()
                : value.toString();
        long[] length = guide.computeIfAbsent(path + TYPE_SEPARATOR + type, k -> new long[1]);
        // Keeps the longest text seen for this path and type.
        length[0] = Math.max(length[0], text.length());
    }

    // ------------------------------------------------------------------ the dictionary

    /** A table, view or external table as the dictionary describes it. */
    static final class DbObject {
        /**
         * text is the view query; externalType and externalDirectory are set only for external
         * tables.
         */
        String schema, name, kind, comment, text, externalType, externalDirectory;
        final List<Column> columns = new ArrayList<>();
        Constraint primaryKey;
        final List<Constraint> uniqueKeys = new ArrayList<>();
        final List<Constraint> foreignKeys = new ArrayList<>();
        final List<Constraint> checks = new ArrayList<>();
        /**
         * Only indexes whose column list is not that of the primary or a unique key.
         */
        final List<Index> indexes = new ArrayList<>();

        Column column(String columnName) {
            for (Column c : columns) {
                // Exact match first, then the upper-cased name, so "sal" finds SAL.
                if (c.name.equals(columnName) || c.name.equals(columnName.toUpperCase())) {
                    return c;
                }
            }
            return null;
        }
    }

    static final class Column {
        String name, dataType, defaultValue, comment;
        Integer length, charLength, precision, scale;
        boolean nullable;

        /**
         * dataType must not be null: a switch on a null string throws NullPointerException.
         */
        String typeText() {
            switch (dataType) {
            case "VARCHAR2": case "NVARCHAR2": case "CHAR": case "NCHAR": case "VARCHAR": case "RAW":
                // A positive character length wins over the byte length: VARCHAR2 with CHAR_LENGTH
                // 20 gives VARCHAR2(20), and with 0 it falls back to DATA_LENGTH.
                Integer n = charLength != null && charLength > 0 ? charLength : length;
                return n == null ? dataType : dataType + "(" + n + ")";
            case "NUMBER":
                if (precision == null) {
                    // NUMBER with no precision and scale 0 is written INTEGER; with both null it
                    // stays NUMBER.
                    return scale != null && scale == 0 ? "INTEGER" : "NUMBER";
                }
                // A zero scale is left out: precision 5 and scale 0 give NUMBER(5), while 10 and 2
                // give NUMBER(10,2).
                return "NUMBER(" + precision + (scale != null && scale != 0 ? "," + scale : "") + ")";
            case "FLOAT":
                return precision == null ? "FLOAT" : "FLOAT(" + precision + ")";
            default:
                return dataType;
            }
        }
    }

    static final class Constraint {
        /**
         * type holds the dictionary code P, U, R or C; rTable and rColumns come from the
         * referenced key's columns. Parsed constraints leave type null.
         */
        String owner, table, name, type, rOwner, rTable, rConstraint, deleteRule, condition;
        final List<String> columns = new ArrayList<>();
        final List<String> rColumns = new ArrayList<>();
    }

    static final class Index {
        String name;
        /**
         * True when the dictionary reports the uniqueness as UNIQUE.
         */
        boolean unique;
        final List<String> columns = new ArrayList<>();
    }

    static List<String> schemas(Connection conn, String like) throws SQLException {
        // With a null pattern there is no placeholder, and rows() skips the null argument, so
        // nothing is bound.
        return strings(conn, "SELECT USERNAME FROM ALL_USERS" + (like == null ? "" : " WHERE USERNAME LIKE ?")
                + " ORDER BY USERNAME", like);
    }

    /**
     * Exact, case-sensitive match on the user name.
     */
    static boolean schemaExists(Connection conn, String schema) throws SQLException {
        return !strings(conn, "SELECT USERNAME FROM ALL_USERS WHERE USERNAME = ?", schema).isEmpty();
    }

    static List<String> objectNames(Connection conn, String schema, String kind, String like) throws SQLException {
        // String.format puts the name column into the %s of the filter; with no pattern the filter
        // is empty and the extra argument is ignored.
        String filter = like == null ? "" : " AND %s LIKE ?";
        final String sql;
        switch (kind) {
        case Kind.VIEW:
            sql = String.format("SELECT VIEW_NAME FROM ALL_VIEWS WHERE OWNER = ?" + filter + " ORDER BY 1", "VIEW_NAME");
            break;
        case Kind.EXTERNAL:
            sql = String.format("SELECT TABLE_NAME FROM ALL_EXTERNAL_TABLES WHERE OWNER = ?" + filter + " ORDER BY 1",
                    "TABLE_NAME");
            break;
        default:
            // Tables that are also external tables are left out, so an external table shows only
            // in its own collection.
            sql = String.format("SELECT T.TABLE_NAME FROM ALL_TABLES T WHERE T.OWNER = ?" + filter
                    + " AND NOT EXISTS (SELECT 1 FROM ALL_EXTERNAL_TABLES E WHERE E.OWNER = T.OWNER"
                    + " AND E.TABLE_NAME = T.TABLE_NAME) ORDER BY 1", "T.TABLE_NAME");
        }
        return like == null ? strings(conn, sql, schema) : strings(conn, sql, schema, like);
    }

    /**
     * @return the object of that kind, the name taken as given or else in upper case; null when there is none
     */
    static DbObject describe(Connection conn, String schema, String name, String kind) throws SQLException {
        // schema and name must not be null. The LIKE pattern is the name itself, and contains()
        // then demands an exact match, so "_" cannot match other characters. "emp" is tried as emp
        // and then as EMP.
        for (String[] candidate : new String[][] { { schema, name }, { schema.toUpperCase(), name.toUpperCase() } }) {
            if (objectNames(conn, candidate[0], kind, candidate[1]).contains(candidate[1])) {
                return read(conn, candidate[0], candidate[1], kind);
            }
        }
        return null;
    }

    /**
     * @return the tables, external tables and views of the schema, or null after answering 404 when the schema is
     *         unknown
     */
    static List<DbObject> schemaObjects(Connection conn, HttpServletResponse response, String schema)
            throws SQLException, IOException {
        // An unknown schema answers 404 before any object is read.
        if (!schemaExists(conn, schema)) {
            notFound(response, "No such schema: " + schema);
            return null;
        }
        List<DbObject> objects = new ArrayList<>();
        // Read in COLLECTIONS order: all tables, then views, then external tables.
        for (String kind : COLLECTIONS.values()) {
            for (String name : objectNames(conn, schema, kind, null)) {
                objects.add(read(conn, schema, name, kind));
            }
        }
        return objects;
    }

    /**
     * Fills a new model with one query per part, plus one more per foreign key inside
     * constraints(); views stop after their columns.
     */
    private static DbObject read(Connection conn, String schema, String name, String kind) throws SQLException {
        DbObject o = new DbObject();
        o.schema = schema;
        o.name = name;
        o.kind = kind;
        // The first comment row, or null when there is none.
        o.comment = first(strings(conn, "SELECT COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER = ? AND TABLE_NAME = ?",
                schema, name));
        if (Kind.VIEW.equals(kind)) {
            o.text = first(strings(conn, "SELECT TEXT FROM ALL_VIEWS WHERE OWNER = ? AND VIEW_NAME = ?", schema, name));
        } else if (Kind.EXTERNAL.equals(kind)) {
            // Only one row is expected; if there were more, the last would win.
            for (Map<String, String> r : rows(conn, "SELECT TYPE_NAME, DEFAULT_DIRECTORY_NAME FROM ALL_EXTERNAL_TABLES"
                    + " WHERE OWNER = ? AND TABLE_NAME = ?", schema, name)) {
                o.externalType = r.get("TYPE_NAME");
                o.externalDirectory = r.get("DEFAULT_DIRECTORY_NAME");
            }
        }
        Map<String, String> comments = new LinkedHashMap<>();
        for (Map<String, String> r : rows(conn, "SELECT COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS"
                + " WHERE OWNER = ? AND TABLE_NAME = ?", schema, name)) {
            comments.put(r.get("COLUMN_NAME"), r.get("COMMENTS"));
        }
        for (Map<String, String> r : rows(conn, "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, CHAR_LENGTH,"
                + " DATA_PRECISION, DATA_SCALE, NULLABLE, DATA_DEFAULT FROM ALL_TAB_COLUMNS"
                + " WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID", schema, name)) {
            Column c = new Column();
            c.name = r.get("COLUMN_NAME");
            c.dataType = r.get("DATA_TYPE");
            // Dictionary numbers may arrive as text such as "22.0"; integer() removes a trailing
            // .0.
            c.length = integer(r.get("DATA_LENGTH"));
            c.charLength = integer(r.get("CHAR_LENGTH"));
            c.precision = integer(r.get("DATA_PRECISION"));
            c.scale = integer(r.get("DATA_SCALE"));
            // Only "N" makes a column NOT NULL.
            c.nullable = !"N".equals(r.get("NULLABLE"));
            c.defaultValue = r.get("DATA_DEFAULT") == null ? null : r.get("DATA_DEFAULT").trim();
            c.comment = comments.get(c.name);
            o.columns.add(c);
        }
        if (Kind.VIEW.equals(kind)) {
            return o;
        }
        for (Constraint c : constraints(conn, "C.OWNER = ? AND C.TABLE_NAME = ?", schema, name)) {
            switch (c.type) {
            case "P": o.primaryKey = c; break;
            case "U": o.uniqueKeys.add(c); break;
            case "R": o.foreignKeys.add(c); break;
            case "C":
                // Checks that only say a column IS NOT NULL are skipped, because nullable already
                // covers them: "ENAME" IS NOT NULL is dropped while SAL > 0 is kept. A null
                // condition is skipped too.
                if (c.condition != null && !c.condition.matches("(?is)\\s*\"?[^\"]+\"?\\s+IS\\s+NOT\\s+NULL\\s*")) {
                    o.checks.add(c);
                }
                break;
            default:
            }
        }
        Map<String, Index> indexes = new LinkedHashMap<>();
        for (Map<String, String> r : rows(conn, "SELECT I.INDEX_NAME, I.UNIQUENESS, C.COLUMN_NAME FROM ALL_INDEXES I"
                + " JOIN ALL_IND_COLUMNS C ON C.INDEX_OWNER = I.OWNER AND C.INDEX_NAME = I.INDEX_NAME"
                + " WHERE I.TABLE_OWNER = ? AND I.TABLE_NAME = ? ORDER BY I.INDEX_NAME, C.COLUMN_POSITION", schema,
                name)) {
            // One row per index column, ordered by position, grouped under the index name.
            Index index = indexes.computeIfAbsent(r.get("INDEX_NAME"), k -> new Index());
            index.name = r.get("INDEX_NAME");
            index.unique = "UNIQUE".equals(r.get("UNIQUENESS"));
            index.columns.add(r.get("COLUMN_NAME"));
        }
        Set<List<String>> keyColumns = new LinkedHashSet<>();
        if (o.primaryKey != null) {
            keyColumns.add(o.primaryKey.columns);
        }
        for (Constraint c : o.uniqueKeys) {
            keyColumns.add(c.columns);
        }
        for (Index index : indexes.values()) {
            // Column lists are compared in order: with a primary key on (ID), an index on (ID) is
            // left out while one on (ID, NAME) is kept, so the DDL does not also create the index
            // that backs a key.
            if (!keyColumns.contains(index.columns)) {
                o.indexes.add(index);
            }
        }
        return o;
    }

    /** The foreign keys of other tables that reference this table's keys. */
    static List<Constraint> referencingKeys(Connection conn, String schema, String table) throws SQLException {
        // Matches foreign keys whose referenced owner and constraint are a primary or unique key
        // of this table.
        return constraints(conn, "C.CONSTRAINT_TYPE = 'R' AND (C.R_OWNER, C.R_CONSTRAINT_NAME) IN (SELECT K.OWNER,"
                + " K.CONSTRAINT_NAME FROM ALL_CONSTRAINTS K WHERE K.OWNER = ? AND K.TABLE_NAME = ?"
                + " AND K.CONSTRAINT_TYPE IN ('P', 'U'))", schema, table);
    }

    private static List<Constraint> constraints(Connection conn, String where, String... args) throws SQLException {
        Map<String, Constraint> result = new LinkedHashMap<>();
        // The left join gives one row per constraint column, or one row with a null column for a
        // constraint without columns.
        for (Map<String, String> r : rows(conn, "SELECT C.OWNER, C.TABLE_NAME, C.CONSTRAINT_NAME, C.CONSTRAINT_TYPE,"
                + " C.R_OWNER, C.R_CONSTRAINT_NAME, C.DELETE_RULE, C.SEARCH_CONDITION, L.COLUMN_NAME"
                + " FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS L ON L.OWNER = C.OWNER"
                + " AND L.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE " + where
                + " ORDER BY C.TABLE_NAME, C.CONSTRAINT_NAME, L.POSITION", args)) {
            // Constraints are keyed by owner and name; the first row creates the constraint and
            // later rows add only columns.
            Constraint c = result.get(r.get("OWNER") + "." + r.get("CONSTRAINT_NAME"));
            if (c == null) {
                c = new Constraint();
                c.owner = r.get("OWNER");
                c.table = r.get("TABLE_NAME");
                c.name = r.get("CONSTRAINT_NAME");
                c.type = r.get("CONSTRAINT_TYPE");
                c.rOwner = r.get("R_OWNER");
                c.rConstraint = r.get("R_CONSTRAINT_NAME");
                c.deleteRule = r.get("DELETE_RULE");
                c.condition = r.get("SEARCH_CONDITION");
                result.put(c.owner + "." + c.name, c);
            }
            if (r.get("COLUMN_NAME") != null) {
                c.columns.add(r.get("COLUMN_NAME"));
            }
        }
        for (Constraint c : result.values()) {
            // A second query per foreign key reads the referenced key's table and its ordered
            // columns.
            if ("R".equals(c.type)) {
                for (Map<String, String> r : rows(conn, "SELECT L.TABLE_NAME, L.COLUMN_NAME FROM ALL_CONS_COLUMNS L"
                        + " WHERE L.OWNER = ? AND L.CONSTRAINT_NAME = ? ORDER BY L.POSITION", c.rOwner, c.rConstraint)) {
                    c.rTable = r.get("TABLE_NAME");
                    c.rColumns.add(r.get("COLUMN_NAME"));
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    // ------------------------------------------------------------------ renderers

    static JsonObject details(DbObject o, String url) {
        JsonObjectBuilder b = Json.createObjectBuilder().add("schema", o.schema).add("name", o.name).add("type", o.kind);
        // A null comment is written as JSON null.
        put(b, "comment", o.comment);
        if (o.text != null) {
            b.add("text", o.text);
        }
        if (o.externalType != null) {
            b.add("externalType", o.externalType);
            put(b, "defaultDirectory", o.externalDirectory);
        }
        JsonArrayBuilder columns = Json.createArrayBuilder();
        for (Column c : o.columns) {
            JsonObjectBuilder col = Json.createObjectBuilder().add("name", c.name).add("type", c.typeText())
                    .add("dataType", c.dataType).add("nullable", c.nullable);
            put(col, "default", c.defaultValue);
            put(col, "comment", c.comment);
            columns.add(col);
        }
        b.add("columns", columns);
        // Views have no key, check or index members.
        if (!Kind.VIEW.equals(o.kind)) {
            if (o.primaryKey != null) {
                b.add("primaryKey", key(o.primaryKey));
            }
            JsonArrayBuilder uniques = Json.createArrayBuilder();
            o.uniqueKeys.forEach(k -> uniques.add(key(k)));
            JsonArrayBuilder fks = Json.createArrayBuilder();
            for (Constraint fk : o.foreignKeys) {
                // A foreign key holds its own name and columns plus the referenced schema, table
                // and columns.
                fks.add(key(fk).add("referencedSchema", fk.rOwner).add("referencedTable", fk.rTable)
                        .add("referencedColumns", strings(fk.rColumns)));
            }
            JsonArrayBuilder checks = Json.createArrayBuilder();
            o.checks.forEach(k -> checks.add(Json.createObjectBuilder().add("name", k.name).add("condition", k.condition)));
            JsonArrayBuilder indexes = Json.createArrayBuilder();
            o.indexes.forEach(i -> indexes.add(Json.createObjectBuilder().add("name", i.name).add("unique", i.unique)
                    .add("columns", strings(i.columns))));
            b.add("uniqueKeys", uniques).add("foreignKeys", fks).add("checks", checks).add("indexes", indexes);
        }
        // Links are added only when a URL is given, and views get no dependency links.
        if (url != null) {
            JsonArrayBuilder links = Json.createArrayBuilder().add(link("self", url)).add(link("ddl", url + "/ddl"))
                    .add(link("mdddl", url + "/mdddl"));
            if (!Kind.VIEW.equals(o.kind)) {
                links.add(link("dependencies", url + "/dependencies")).add(link("starschema", url + "/starschema"));
            }
            b.add("links", links);
        }
        return b.build();
    }

    private static JsonObjectBuilder key(Constraint c) {
        return Json.createObjectBuilder().add("name", c.name).add("columns", strings(c.columns));
    }

    /** The DDL of several objects: tables, then their foreign keys, then views. */
    static String ddl(List<DbObject> objects, boolean foreignKeys, boolean views) {
        // Three passes: every table first, so that each foreign key ALTER finds both of its
        // tables, then the foreign keys, then the views.
        StringBuilder sb = new StringBuilder();
        for (DbObject o : objects) {
            if (!Kind.VIEW.equals(o.kind)) {
                sb.append(ddl(o, false)).append('\n');
            }
        }
        for (DbObject o : objects) {
            if (foreignKeys) {
                o.foreignKeys.forEach(fk -> sb.append(foreignKey(o, fk)));
            }
        }
        for (DbObject o : objects) {
            if (views && Kind.VIEW.equals(o.kind)) {
                sb.append('\n').append(ddl(o, false));
            }
        }
        return sb.toString();
    }

    /** The DDL of one object; {@code foreignKeys} adds its foreign keys. */
    static String ddl(DbObject o, boolean foreignKeys) {
        String name = quote(o.schema) + "." + quote(o.name);
        StringBuilder sb = new StringBuilder();
        if (Kind.VIEW.equals(o.kind)) {
            // The view's column list comes from its columns; a null query text leaves nothing
            // after AS.
            sb.append("CREATE OR REPLACE VIEW ").append(name).append(" (");
            for (int i = 0; i < o.columns.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(quote(o.columns.get(i).name));
            }
            sb.append(") AS\n").append(o.text == null ? "" : o.text.trim()).append(";\n");
        } else {
            sb.append("CREATE TABLE ").append(name).append(" (\n");
            for (int i = 0; i < o.columns.size(); i++) {
                Column c = o.columns.get(i);
                sb.append("    ").append(quote(c.name)).append(' ').append(c.typeText());
                if (c.defaultValue != null && !c.defaultValue.isEmpty()) {
                    sb.append(" DEFAULT ").append(c.defaultValue);
                }
                // Every column line but the last ends with a comma.
                sb.append(c.nullable ? "" : " NOT NULL").append(i < o.columns.size() - 1 ? ",\n" : "\n");
            }
            sb.append(")");
            if (Kind.EXTERNAL.equals(o.kind)) {
                // Only TYPE and DEFAULT DIRECTORY are written for an external table.
                sb.append("\nORGANIZATION EXTERNAL (TYPE ").append(o.externalType);
                if (o.externalDirectory != null) {
                    sb.append(" DEFAULT DIRECTORY ").append(quote(o.externalDirectory));
                }
                sb.append(")");
            }
            sb.append(";\n");
            if (o.primaryKey != null) {
                // Keys and checks are added as ALTER TABLE statements after the CREATE.
                sb.append(constraint(name, o.primaryKey, "PRIMARY KEY (" + columns(o.primaryKey.columns) + ")"));
            }
            for (Constraint u : o.uniqueKeys) {
                sb.append(constraint(name, u, "UNIQUE (" + columns(u.columns) + ")"));
            }
            for (Constraint c : o.checks) {
                sb.append(constraint(name, c, "CHECK (" + c.condition + ")"));
            }
            for (Index i : o.indexes) {
                // Each index name is qualified with the table's schema.
                sb.append("CREATE ").append(i.unique ? "UNIQUE " : "").append("INDEX ").append(quote(o.schema))
                        .append('.').append(quote(i.name)).append(" ON ").append(name).append(" (")
                        .append(columns(i.columns)).append(");\n");
            }
            if (foreignKeys) {
                o.foreignKeys.forEach(fk -> sb.append(foreignKey(o, fk)));
            }
        }
        if (o.comment != null && !o.comment.isEmpty()) {
            // The comment is written as a literal with its single quotes doubled; an empty comment
            // is skipped.
            sb.append("COMMENT ON TABLE ").append(name).append(" IS ").append(literal(o.comment)).append(";\n");
        }
        for (Column c : o.columns) {
            if (c.comment != null && !c.comment.isEmpty()) {
                sb.append("COMMENT ON COLUMN ").append(name).append('.').append(quote(c.name)).append(" IS ")
                        .append(literal(c.comment)).append(";\n");
            }
        }
        return sb.toString();
    }

    private static String foreignKey(DbObject o, Constraint fk) {
        // ON DELETE is written only for CASCADE and SET NULL; any other delete rule writes
        // nothing.
        return constraint(quote(o.schema) + "." + quote(o.name), fk, "FOREIGN KEY (" + columns(fk.columns)
                + ") REFERENCES " + quote(fk.rOwner) + "." + quote(fk.rTable) + " (" + columns(fk.rColumns) + ")"
                + ("CASCADE".equals(fk.deleteRule) ? " ON DELETE CASCADE"
                        : "SET NULL".equals(fk.deleteRule) ? " ON DELETE SET NULL" : ""));
    }

    private static String constraint(String table, Constraint c, String body) {
        // The constraint name is quoted and the statement ends with ";\n".
        return "ALTER TABLE " + table + " ADD CONSTRAINT " + quote(c.name) + " " + body + ";\n";
    }

    /** The object's DDL from DBMS_METADATA.GET_DDL, with a terminating semicolon when asked. */
    static String mdDDL(Connection conn, DbObject o, boolean terminator) throws SQLException {
        // GET_DDL takes the type, name and schema; external tables are asked for as TABLE.
        String ddl = first(strings(conn, "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL",
                Kind.VIEW.equals(o.kind) ? "VIEW" : "TABLE", o.name, o.schema));
        ddl = ddl == null ? "" : ddl.trim();
        // A semicolon is added only when it is asked for and missing: "CREATE TABLE ... )" becomes
        // "...);\n". Without it the DDL is kept as it is apart from trimming.
        return terminator && !ddl.endsWith(";") ? ddl + ";\n" : ddl + "\n";
    }

    /** Answers an HTML report of the objects. */
    static void report(HttpServletResponse response, String title, List<DbObject> objects) throws IOException {
        // The style sheets are linked by their plain names, the same names that MetaFileLoader
        // serves.
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(title)).append("</title>\n<link rel=\"stylesheet\" href=\"osddm_main.css\">\n")
                .append("<link rel=\"stylesheet\" href=\"osddm_tree.css\">\n</head><body>\n<h1>").append(html(title))
                .append("</h1>\n<ul class=\"tree\">\n");
        for (DbObject o : objects) {
            // Each entry links to its object's heading by the anchor SCHEMA.NAME.
            sb.append("<li><a href=\"#").append(html(o.schema + "." + o.name)).append("\">").append(html(o.name))
                    .append("</a> (").append(html(o.kind)).append(")</li>\n");
        }
        sb.append("</ul>\n");
        for (DbObject o : objects) {
            sb.append("<h2 id=\"").append(html(o.schema + "." + o.name)).append("\">").append(html(o.kind)).append(' ')
                    .append(html(o.schema + "." + o.name)).append("</h2>\n");
            if (o.comment != null) {
                sb.append("<p>").append(html(o.comment)).append("</p>\n");
            }
            sb.append("<table><tr><th>Column</th><th>Type</th><th>Nullable</th><th>Default</th><th>Key</th>")
                    .append("<th>Comment</th></tr>\n");
            for (Column c : o.columns) {
                List<String> keys = new ArrayList<>();
                // The Key cell lists PK and "FK " plus the referenced table for every key that
                // covers the column.
                if (o.primaryKey != null && o.primaryKey.columns.contains(c.name)) {
                    keys.add("PK");
                }
                for (Constraint fk : o.foreignKeys) {
                    if (fk.columns.contains(c.name)) {
                        keys.add("FK " + fk.rTable);
                    }
                }
                sb.append("<tr><td>").append(html(c.name)).append("</td><td>").append(html(c.typeText()))
                        .append("</td><td>").append(c.nullable ? "Y" : "N").append("</td><td>")
                        .append(html(c.defaultValue)).append("</td><td>").append(html(String.join(", ", keys)))
                        .append("</td><td>").append(html(c.comment)).append("</td></tr>\n");
            }
            sb.append("</table>\n");
            // The constraint table lists primary, unique and foreign keys only; check constraints
            // do not appear.
            if (!o.foreignKeys.isEmpty() || o.primaryKey != null || !o.uniqueKeys.isEmpty()) {
                sb.append("<table><tr><th>Constraint</th><th>Type</th><th>Columns</th><th>References</th></tr>\n");
                List<Constraint> keys = new ArrayList<>();
                if (o.primaryKey != null) {
                    keys.add(o.primaryKey);
                }
                keys.addAll(o.uniqueKeys);
                keys.addAll(o.foreignKeys);
                for (Constraint c : keys) {
                    sb.append("<tr><td>").append(html(c.name)).append("</td><td>")
                            .append("P".equals(c.type) ? "Primary key" : "U".equals(c.type) ? "Unique" : "Foreign key")
                            .append("</td><td>").append(html(String.join(", ", c.columns))).append("</td><td>")
                            .append(c.rTable == null ? "" : html(c.rOwner + "." + c.rTable + " (" + String.join(", ", c.rColumns) + ")"))
                            .append("</td></tr>\n");
                }
                sb.append("</table>\n");
            }
            if (o.text != null) {
                // The view query is written escaped inside pre.
                sb.append("<pre>").append(html(o.text)).append("</pre>\n");
            }
        }
        sb.append("</body></html>\n");
        response.setContentType(DMWUtil.CT_HTML);
        response.getWriter().append(sb);
    }

    // ------------------------------------------------------------------ helpers

    interface ItemWriter<T> {
        /**
         * Lets a writer run queries, which the page loop passes on as SQLException.
         */
        JsonObjectBuilder item(T value) throws SQLException;
    }

    /**
     * A page of items ({@code offset}, {@code limit} parameters) with the paging fields and links.
     */
    static <T> JsonObject page(HttpServletRequest request, String url, List<T> all, ItemWriter<T> writer)
            throws SQLException {
        // A negative or non-numeric offset gives 0, and a limit below 1 gives 1. With 30 names,
        // offset 25 and limit 25, items 25–29 are written, hasMore is false, count is 5 and prev
        // points at offset 0. An offset past the end gives an empty page with count 0.
        int offset = Math.max(0, number(request.getParameter("offset"), 0));
        int limit = Math.max(1, number(request.getParameter("limit"), DEFAULT_LIMIT));
        JsonArrayBuilder items = Json.createArrayBuilder();
        int end = Math.min(all.size(), offset + limit);
        for (int i = offset; i < end; i++) {
            items.add(writer.item(all.get(i)));
        }
        boolean hasMore = end < all.size();
        JsonArrayBuilder links = Json.createArrayBuilder().add(link("self", url));
        if (hasMore) {
            // The next link starts where this page ended: offset 0 and limit 10 give
            // "?offset=10&limit=10".
            links.add(link("next", url + "?offset=" + end + "&limit=" + limit));
        }
        if (offset > 0) {
            links.add(link("prev", url + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit));
        }
        return Json.createObjectBuilder().add("items", items).add("hasMore", hasMore).add("limit", limit)
                .add("offset", offset).add("count", Math.max(0, end - offset)).add("links", links).build();
    }

    private static JsonArrayBuilder collections(String url, boolean shortForm) {
        JsonArrayBuilder items = Json.createArrayBuilder();
        for (String name : COLLECTIONS.keySet()) {
            JsonObjectBuilder item = Json.createObjectBuilder().add("name", name);
            // The short form writes only the names.
            if (!shortForm) {
                item.add("links", links("self", url + "/" + name));
            }
            items.add(item);
        }
        return items;
    }

    static JsonArrayBuilder links(String rel, String href) {
        return Json.createArrayBuilder().add(link(rel, href));
    }

    private static JsonObjectBuilder link(String rel, String href) {
        return Json.createObjectBuilder().add("rel", rel).add("href", href);
    }

    private static JsonArrayBuilder strings(List<String> values) {
        JsonArrayBuilder b = Json.createArrayBuilder();
        values.forEach(b::add);
        return b;
    }

    private static void put(JsonObjectBuilder b, String key, String value) {
        // JSON null stands in for a missing value, since add() would reject null.
        if (value == null) {
            b.addNull(key);
        } else {
            b.add(key, value);
        }
    }

    /** Answers 404 with a JSON error body. */
    static void notFound(HttpServletResponse response, String message) throws IOException {
        error(response, HttpServletResponse.SC_NOT_FOUND, message);
    }

    static void error(HttpServletResponse response, int status, String message) throws IOException {
        // The status is set before the body is written.
        response.setStatus(status);
        response.setContentType(DMWUtil.CT_JSON_UTF8);
        response.getWriter().append(Json.createObjectBuilder().add("code", status).add("message", message).build()
                .toString());
    }

    static List<String> strings(Connection conn, String sql, String... args) throws SQLException {
        List<String> result = new ArrayList<>();
        for (Map<String, String> row : rows(conn, sql, args)) {
            // Takes the first column of each row; NULL values stay in the list as null.
            result.add(row.values().iterator().next());
        }
        return result;
    }

    static List<Map<String, String>> rows(Connection conn, String sql, String... args) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 0;
            for (String arg : args) {
                // Null arguments are skipped, so placeholders are numbered by the non-null
                // arguments only: schemas(conn, null) binds nothing.
                if (arg != null) {
                    ps.setString(++i, arg);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 1; c <= n; c++) {
                        // Keys are the upper-cased column labels, in select order, and every value
                        // is read as a string.
                        row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getString(c));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static Integer integer(String value) {
        // A trailing dot and zeros are removed: "10.0" gives 10; "10.5" still throws
        // NumberFormatException.
        return value == null ? null : Integer.valueOf(value.trim().replaceFirst("\\.0*$", ""));
    }

    private static int number(String value, int otherwise) {
        try {
            // An absent or non-numeric value gives the fallback.
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String quote(String identifier) {
        // Embedded quotes are doubled: a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String literal(String text) {
        // O'Brien becomes 'O''Brien'.
        return "'" + text.replace("'", "''") + "'";
    }

    private static String columns(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            // Quoted names joined with ", ".
            sb.append(sb.length() == 0 ? "" : ", ").append(quote(n));
        }
        return sb.toString();
    }

    static String html(String text) {
        // A null gives an empty cell rather than "null".
        return text == null ? "" : Text.escapeHtml(text);
    }
}
