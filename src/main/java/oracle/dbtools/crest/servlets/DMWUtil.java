/*
 * Serves the Data Modeler web operations that take a list of object names, turning each name into
 * a SchemaUtil.DbObject and writing it as JSON details, generated DDL, DBMS_METADATA DDL or an
 * HTML report. Each of the four listing methods first calls objects(), which resolves tables, then
 * views, then external tables; at the first name it cannot find it writes a 404 and returns null,
 * and the caller then writes nothing more. processJSONReqDetails fills three caller-owned lists
 * from a JSON body. osddmw_metadata_ddlparse builds the same models from a DDL script instead of
 * the dictionary: the SQL parser finds the statement bounds, and plain word scanning finds the
 * columns and constraints.
 */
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
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.SchemaUtil.Column;
import oracle.dbtools.crest.servlets.SchemaUtil.Constraint;
import oracle.dbtools.crest.servlets.SchemaUtil.DbObject;
import oracle.dbtools.crest.servlets.SchemaUtil.Kind;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * The Data Modeler web operations on a list of tables, views and external tables, each named {@code SCHEMA.NAME} or
 * {@code NAME} (in the signed-in user's schema): details, DDL, reports and relations.
 */
public final class DMWUtil {

    /**
     * Response content types; SchemaUtil also uses the JSON, text and HTML ones for its own
     * answers.
     */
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

    /**
     * Only static methods; never instantiated.
     */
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
        // LinkedHashMap keeps the options in body order; each key keeps its original case, because
        // the lower-cased form is used only for matching.
        Map<String, Object> options = new LinkedHashMap<>();
        JsonObject body;
        // The body must be a JSON object: readObject throws on an array, a scalar or malformed
        // text, so the request fails with an exception rather than with empty lists.
        try (JsonReader reader = Json.createReader(request.getReader())) {
            body = reader.readObject();
        }
        for (Map.Entry<String, JsonValue> e : body.entrySet()) {
            String key = e.getKey().toLowerCase();
            // Matching ignores case, so "TABLE" and "Table" both fill the tables list; any other
            // member becomes an option.
            List<String> target = key.equals("table") ? tables : key.equals("view") ? views
                    : key.equals("ext_table") ? extTables : null;
            JsonValue value = e.getValue();
            if (target != null) {
                // Every element must be a JSON string; a number or an object in the array makes
                // the cast throw ClassCastException.
                if (value.getValueType() == JsonValue.ValueType.ARRAY) {
                    value.asJsonArray().forEach(v -> target.add(((JsonString) v).getString()));
                } else {
                    target.add(((JsonString) value).getString());
                }
            } else if (value == JsonValue.TRUE || value == JsonValue.FALSE) {
                // A JSON true or false literal is stored as a Boolean.
                options.put(e.getKey(), value == JsonValue.TRUE);
            } else if (value.getValueType() == JsonValue.ValueType.STRING) {
                String text = ((JsonString) value).getString();
                // Boolean.valueOf is true only for "true" in any case, so "yes" for
                // useDBMetadataDDL becomes false; string options under other keys stay strings.
                options.put(e.getKey(), e.getKey().equals(FL_USE_DBMETADATA_DDL) ? Boolean.valueOf(text) : text);
            } else {
                // Numbers, null, objects and nested arrays are stored as their JSON text, e.g. 5
                // becomes "5" and null becomes "null".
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
        // list() maps a null array to an empty list, so a request may leave out any of the three
        // kinds.
        List<DbObject> objects = objects(conn, response, list(tables), list(views), list(extTables));
        if (objects == null) {
            return;
        }
        JsonArrayBuilder items = Json.createArrayBuilder();
        // A null URL makes details() leave out the links member.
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
            // Both flags true: the foreign keys follow the tables, and the views come last.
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
        // The option wins over the request parameter. With {"sqlterminator":false}, String.valueOf
        // gives "false" and the semicolons are left out; with neither present it gives "null", and
        // the semicolons stay.
        Object terminator = options == null ? null : options.get("sqlterminator");
        if (terminator == null) {
            terminator = request.getParameter("sqlterminator");
        }
        StringBuilder sb = new StringBuilder();
        for (DbObject o : objects) {
            // Each object's DDL is followed by an empty line, because mdDDL already ends with a
            // newline.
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
            // The report has the fixed title "Report"; report() sets the HTML content type itself.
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
     * The model of the tables and views that the DDL script of the request body creates, in the JSON shape of the
     * details ({@code {"items":[...]}}); names without a schema belong to the connection's user. A script that does
     * not parse answers 400 with the parser's message; other statements are passed over.
     */
    public static void osddmw_metadata_ddlparse(Connection conn, HttpServletRequest request,
            HttpServletResponse response, Logger log) throws SQLException, IOException {
        // The body lines are joined with \n, so token offsets index into this text, not into the
        // raw body.
        String text = request.getReader().lines().collect(Collectors.joining("\n"));
        List<LexerToken> src = LexerToken.parse(text);
        // "sql_statements" is the start symbol, so the whole body is parsed as one script.
        Parsed parsed = new Parsed(text, src, SqlEarley.getInstance(), "sql_statements");
        SyntaxError error = parsed.getSyntaxError();
        if (error != null) {
            // On a syntax error only the 400 JSON body is written; no statement is turned into an
            // object.
            SchemaUtil.error(response, HttpServletResponse.SC_BAD_REQUEST, error.getDetailedMessage());
            return;
        }
        // The connection's user becomes the schema of every name written without one.
        String user = conn.getMetaData().getUserName();
        JsonArrayBuilder items = Json.createArrayBuilder();
        ParseNode root = parsed.getRoot();
        // a script of one statement is that statement's node
        for (ParseNode statement : root.contains("sql_statement") ? List.of(root) : root.children()) {
            // from and to are token positions of the statement node, so each statement sees only
            // its own tokens while sharing the full text for offsets.
            DbObject o = parseCreate(text, src.subList(statement.from, statement.to), user);
            if (o != null) {
                items.add(SchemaUtil.details(o, null));
            }
        }
        response.setContentType(CT_JSON_UTF8);
        response.getWriter().append(Json.createObjectBuilder().add("items", items).build().toString());
    }

    /** The table or view that a CREATE statement makes, or null for another statement. */
    private static DbObject parseCreate(String text, List<LexerToken> tokens, String user) {
        // Quoted identifiers lose their quotes and keep their case; all other tokens are
        // upper-cased, so "Emp" stays Emp while emp becomes EMP.
        List<String> words = tokens.stream().map(t -> t.type == Token.DQUOTED_STRING
                ? t.content.substring(1, t.content.length() - 1) : t.content.toUpperCase()).collect(Collectors.toList());
        int t = words.indexOf("TABLE"), v = words.indexOf("VIEW");
        // The first of TABLE and VIEW wins: VIEW is chosen when no TABLE appears or when VIEW
        // comes earlier, e.g. CREATE OR REPLACE VIEW V AS SELECT ... FROM TABLE(...) gives i = 3.
        // Neither present gives -1.
        int i = t < 0 || v >= 0 && v < t ? v : t;
        // The keyword must be within the first five words after CREATE; an INDEX word before it
        // makes the statement an index rather than a table, so it is passed over.
        if (words.isEmpty() || !"CREATE".equals(words.get(0)) || i < 0 || i > 5 || words.subList(0, i).contains("INDEX")) {
            return null;
        }
        DbObject o = new DbObject();
        o.kind = "TABLE".equals(words.get(i)) ? Kind.TABLE : Kind.VIEW;
        // qualifiedName sets the schema and name and returns the position right after the name.
        i = qualifiedName(words, i + 1, user, n -> {
            o.schema = n[0];
            o.name = n[1];
        });
        if (Kind.VIEW.equals(o.kind)) {
            int as = words.indexOf("AS");
            // The trailing ";" token is excluded. The query text runs from the token after the
            // first AS through the last token, cut from the script by character offsets, so its
            // spacing and case are kept; "CREATE VIEW V AS;" leaves the text null.
            int end = tokens.get(tokens.size() - 1).content.equals(";") ? tokens.size() - 2 : tokens.size() - 1;
            o.text = as < 0 || as >= end ? null : text.substring(tokens.get(as + 1).begin, tokens.get(end).end);
            return o;
        }
        // A table without a column list, such as CREATE TABLE T AS SELECT ..., keeps no columns.
        if (i >= words.size() || !"(".equals(words.get(i))) {
            return o;
        }
        // the relational properties: columns and constraints, split at the commas outside parentheses
        List<List<String>> items = new ArrayList<>();
        List<String> item = new ArrayList<>();
        int depth = 0;
        // The list's own closing ")" drops the depth to -1, which stores the last item and ends
        // the loop. (A NUMBER(5,2), B DATE) gives [A, NUMBER, (, 5, ",", 2, )] and [B, DATE],
        // because the comma at depth 1 stays inside its item. Without a closing ")", the last item
        // is never stored.
        for (i++; i < words.size() && depth >= 0; i++) {
            String w = words.get(i);
            depth += "(".equals(w) ? 1 : ")".equals(w) ? -1 : 0;
            if (depth < 0 || depth == 0 && ",".equals(w)) {
                items.add(item);
                item = new ArrayList<>();
            } else {
                item.add(w);
            }
        }
        for (List<String> property : items) {
            parseRelationalProperty(o, property, user);
        }
        return o;
    }

    /**
     * Takes one item of the list: either a column with its inline clauses or an out-of-line
     * constraint.
     */
    private static void parseRelationalProperty(DbObject o, List<String> w, String user) {
        if (w.isEmpty()) {
            return;
        }
        // The name of a leading CONSTRAINT clause; it is empty when the item starts otherwise.
        String name = "CONSTRAINT".equals(w.get(0)) && w.size() > 1 ? w.get(1) : "";
        int i = name.isEmpty() ? 0 : 2;
        Column column = null;
        // An item whose first significant word is not a constraint keyword is a column; the column
        // starts as nullable until NOT NULL is seen.
        if (i < w.size() && !List.of("PRIMARY", "UNIQUE", "FOREIGN", "CHECK").contains(w.get(i))) {
            column = new Column();
            column.name = w.get(0);
            column.dataType = w.size() > 1 ? w.get(1) : null;
            column.nullable = true;
            i = 2;
            if (i < w.size() && "(".equals(w.get(i))) {
                List<Integer> sizes = new ArrayList<>();
                for (i++; i < w.size() && !")".equals(w.get(i)); i++) {
                    // Only all-digit words count, so VARCHAR2(20 CHAR) gives [20] and NUMBER(8,2)
                    // gives [8, 2].
                    if (w.get(i).matches("\\d+")) {
                        sizes.add(Integer.valueOf(w.get(i)));
                    }
                }
                // Steps past the ")" so that the clause scan starts after the size.
                i++;
                boolean numeric = "NUMBER".equals(column.dataType) || "FLOAT".equals(column.dataType);
                // NUMBER(8,2) gives precision 8 and scale 2, and FLOAT(10) gives precision 10; any
                // other type takes its first size as the length, e.g. VARCHAR2(20) gives 20.
                if (numeric && !sizes.isEmpty()) {
                    column.precision = sizes.get(0);
                    column.scale = sizes.size() > 1 ? sizes.get(1) : null;
                } else if (!sizes.isEmpty()) {
                    column.length = sizes.get(0);
                }
            }
            o.columns.add(column);
        }
        for (; i < w.size(); i++) {
            if ("CONSTRAINT".equals(w.get(i)) && i + 1 < w.size()) {
                // A named inline constraint; the name applies to the key that follows it.
                name = w.get(++i);
            } else if ("NOT".equals(w.get(i)) && i + 1 < w.size() && "NULL".equals(w.get(i + 1)) && column != null) {
                column.nullable = false;
            } else if ("PRIMARY".equals(w.get(i)) || "UNIQUE".equals(w.get(i))) {
                // An inline key covers its own column; an out-of-line key covers the parenthesised
                // columns after the keyword.
                Constraint key = constraint(o, name, column, w, i);
                if ("PRIMARY".equals(w.get(i))) {
                    o.primaryKey = key;
                } else {
                    o.uniqueKeys.add(key);
                }
            } else if ("REFERENCES".equals(w.get(i)) || "FOREIGN".equals(w.get(i))) {
                Constraint fk = constraint(o, name, column, w, i);
                // The first REFERENCES in the item serves both the inline and the FOREIGN KEY
                // (...) form. Without one the key is dropped. The method returns because the
                // remaining words, such as ON DELETE, belong to this clause; no delete rule is
                // recorded.
                int r = w.indexOf("REFERENCES");
                int end = r < 0 ? w.size() : qualifiedName(w, r + 1, user, n -> {
                    fk.rOwner = n[0];
                    fk.rTable = n[1];
                });
                if (r >= 0) {
                    fk.rColumns.addAll(parenthesised(w, end));
                    o.foreignKeys.add(fk);
                }
                return;
            } else if ("CHECK".equals(w.get(i))) {
                Constraint check = constraint(o, name, null, w, i);
                // The condition is every word after CHECK joined by spaces, including the outer
                // parentheses: CHECK (SAL > 0) gives "( SAL > 0 )".
                check.condition = String.join(" ", w.subList(i + 1, w.size()));
                o.checks.add(check);
                return;
            }
        }
    }

    /** A constraint of the table, on the given column or on the parenthesised columns after position {@code i}. */
    private static Constraint constraint(DbObject o, String name, Column column, List<String> words, int i) {
        Constraint c = new Constraint();
        c.owner = o.schema;
        c.table = o.name;
        c.name = name;
        int open = i;
        // Without a column, the search runs from the keyword to the first "(", e.g. the one after
        // PRIMARY KEY.
        while (column == null && open < words.size() && !"(".equals(words.get(open))) {
            open++;
        }
        c.columns.addAll(column != null ? List.of(column.name) : parenthesised(words, open));
        return c;
    }

    /** The names between the parentheses that open at {@code open}. */
    private static List<String> parenthesised(List<String> words, int open) {
        List<String> names = new ArrayList<>();
        // When no "(" stands at open, the list is empty; otherwise the names run up to the first
        // ")".
        if (open < 0 || open >= words.size() || !"(".equals(words.get(open))) {
            return names;
        }
        for (int i = open + 1; i < words.size() && !")".equals(words.get(i)); i++) {
            if (!",".equals(words.get(i))) {
                names.add(words.get(i));
            }
        }
        return names;
    }

    /** Reads {@code NAME} or {@code SCHEMA.NAME} at {@code i}; returns the position after it. */
    private static int qualifiedName(List<String> words, int i, String user,
            java.util.function.Consumer<String[]> name) {
        // A dot must be followed by one more word: [HR, ., EMP, (] read at HR gives HR and EMP and
        // returns the position of "(", while [EMP, (] gives the user's schema and EMP.
        boolean dotted = i + 2 < words.size() && ".".equals(words.get(i + 1));
        name.accept(dotted ? new String[] { words.get(i), words.get(i + 2) } : new String[] { user, words.get(i) });
        return dotted ? i + 3 : i + 1;
    }

    /**
     * @return {@code [schema, name]} of {@code SCHEMA.NAME}, or of {@code NAME} in the connection's user schema
     */
    static String[] qualified(Connection conn, String name) throws SQLException {
        // The name is split at the first dot and not upper-cased: "HR.EMP" gives [HR, EMP] and
        // "emp" gives [user, emp]. describe() then tries the name both as given and upper-cased.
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
        // kinds and names are parallel: index 0 is tables, 1 views and 2 external tables, which
        // fixes the output order.
        String[] kinds = { Kind.TABLE, Kind.VIEW, Kind.EXTERNAL };
        List<List<String>> names = Arrays.asList(tables, views, extTables);
        for (int k = 0; k < kinds.length; k++) {
            // A null list counts as empty, because two callers pass their lists through without
            // list().
            for (String name : names.get(k) == null ? List.<String>of() : names.get(k)) {
                String[] qualified = qualified(conn, name);
                DbObject o = SchemaUtil.describe(conn, qualified[0], qualified[1], kinds[k]);
                if (o == null) {
                    // The message carries the name as the request gave it; objects described
                    // earlier are dropped.
                    SchemaUtil.notFound(response, "No such object: " + name);
                    return null;
                }
                objects.add(o);
            }
        }
        return objects;
    }

    private static List<String> list(String[] names) {
        // Arrays.asList is a fixed-size view of the array, not a copy.
        return names == null ? List.of() : Arrays.asList(names);
    }
}
