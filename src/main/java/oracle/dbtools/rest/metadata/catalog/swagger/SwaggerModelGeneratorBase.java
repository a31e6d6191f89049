/*
 * Looks up a module by its URI prefix in the ORDS_METADATA views and reads it into memory as
 * Module, Template, Handler and Parameter objects, reading modules first, then templates, then
 * handlers, then parameters. When no module matches, it builds one from an enabled table or view
 * whose alias matches. handleMetadata then streams the document through a JSONWriter: info first,
 * then one path entry per template and one operation per handler. The definitions come last,
 * because the database types and payloads they describe are collected while the paths are written.
 * Subclasses set the content type and the security definitions, and override the protected hooks
 * to change the document's shape. containsSecuredEndpoints carries over from one call to the next.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.processors.DualityViewsSchemaProcessor;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;

/**
 * Writes the OpenAPI document of a REST module defined in the ORDS_METADATA tables (modules, templates, handlers,
 * parameters): one path per template, one operation per handler with its parameters (declared ones, and the other
 * binds of its source, as implicit ones), its body as a payload definition and its response. The methods written
 * here give the v2 (Swagger) document; the v3 generator overrides the parts that differ. On an Oracle database the
 * module's protection comes from its privileges ({@link SecurityChecker}); elsewhere modules count as unprotected.
 * A table or view enabled for AutoREST is written as a module too: the templates and handlers that
 * {@code JDBCModulesDispatcher} serves for it, its columns as the body of POST and PUT, its primary key in the path,
 * and a duality view's JSON schema where the database gives it.
 */
public abstract class SwaggerModelGeneratorBase {
    /**
     * Normalizes database types, tells simple types from complex ones and writes the schemas of
     * complex types.
     */
    protected final ORDSTypes types;
    /**
     * Set by the database-less constructor and OR-ed with each module's protection as it is read,
     * so once it is true it stays true for this instance.
     */
    protected boolean containsSecuredEndpoints;
    protected String authorizationURL;
    protected String tokenURL;
    /**
     * Null for the generator built without a database.
     */
    private final Connection conn;
    private final JSONStreams json;
    private final BindExtractor bindExtractor;
    /**
     * Null for the generator built without a database; writeResponses then gives every response an
     * empty schema.
     */
    private final SQLParameters sqlParams;
    /**
     * Consulted only when the connection is an Oracle one.
     */
    private final SecurityChecker security;

    /**
     * Returns every published module; the match on the URI prefix is made in Java, with the
     * slashes trimmed.
     */
    private static final String MODULES = "select m.id, m.name, m.uri_prefix, m.status, m.comments from"
            + " ords_metadata.user_ords_modules m where m.status = 'PUBLISHED'";
    /**
     * Adds a cursor column holding every privilege mapping pattern, for the security checker to
     * read from the current row.
     */
    private static final String PATTERNS = ", cursor(select pattern from ords_metadata.user_ords_privilege_mappings) patterns";
    /**
     * Inserted before the first " from" of MODULES on Oracle; the flag is 1 when some privilege
     * names the module.
     */
    private static final String PROTECTION = ", case when exists (select 1 from ords_metadata.user_ords_privilege_modules pm"
            + " where pm.module_name = m.name) then 1 else 0 end module_directly_protected" + PATTERNS;
    /**
     * json_schema is null unless the object is a duality view of that owner and name.
     */
    private static final String OBJECTS = "select o.id, o.object_alias, o.parsing_schema, o.parsing_object,"
            + " (select d.json_schema from all_json_duality_views d where d.owner = o.parsing_schema"
            + " and d.view_name = o.parsing_object) json_schema from ords_metadata.user_ords_enabled_objects o"
            + " where o.status = 'ENABLED' and o.type in ('TABLE', 'VIEW')";
    /** The AutoREST handlers of an enabled object (template, method, source type); ":" is its primary key. */
    private static final String[][] AUTO_REST = { { "", "GET", "object/collection" }, { "", "POST", "object/item" },
            { "", "DELETE", "object/action;type=delete_filter" }, { "batchload", "POST", "object/action;type=batch" },
            { ":", "GET", "object/item" }, { ":", "PUT", "object/item" }, { ":", "DELETE", "object/item" } };
    /**
     * Templates are also held in a TreeMap, so the order they are written in is the map's sort
     * order either way.
     */
    private static final String TEMPLATES = "select id, uri_template from ords_metadata.user_ords_templates"
            + " where module_id = ? order by uri_template";
    private static final String HANDLERS = "select id, method, source_type, source, comments from"
            + " ords_metadata.user_ords_handlers where template_id = ? order by method";
    private static final String PARAMETERS = "select name, bind_variable_name, source_type, access_method, param_type,"
            + " comments from ords_metadata.user_ords_parameters where handler_id = ?";

    /**
     * Only the connection, JSON streams, bind extractor, SQL parameters, types and security
     * checker are kept.
     */
    protected SwaggerModelGeneratorBase(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json,
            ResourceModulePatterns routes, BindExtractor bindExtractor, SQLParameters sqlParams, ORDSTypes types,
            SecurityChecker security) {
        this.conn = conn;
        this.json = json;
        this.bindExtractor = bindExtractor;
        this.sqlParams = sqlParams;
        this.types = types;
        this.security = security;
    }

    /**
     * A generator without a database: it writes documents whose endpoints are secured or not as given.
     */
    protected SwaggerModelGeneratorBase(ResourceModulePatterns routes, JSONStreams json, Boolean secured) {
        // Passes a null connection, SQL parameters and security checker, but supplies its own bind
        // extractor and ORDSTypes.
        this(null, null, null, json, routes, new BindExtractor(), null, new ORDSTypes(), null);
        // Boolean.TRUE.equals makes a null argument count as unsecured.
        this.containsSecuredEndpoints = Boolean.TRUE.equals(secured);
    }

    public abstract boolean canTransformRequest(HttpServletRequest request);

    /**
     * handleMetadata calls this before it opens the output stream.
     */
    protected abstract void setResponseContentType(HttpServletResponse response);

    /**
     * Called at the start of writeDefinitions, even when the definitions themselves are skipped.
     */
    protected abstract void writeSecurityDefinitions(JSONWriter json);

    /**
     * Writes the document of the published module whose URI prefix is the path.
     *
     * @throws NotFoundException when there is no such module
     */
    public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String modulePath)
            throws IOException {
        Module module;
        try {
            // Reading happens in full before anything is written, so a SQL error or a missing
            // module is raised while the response is still untouched.
            module = module(modulePath);
        } catch (SQLException e) {
            throw OpenAPIException.serverError(e);
        }
        if (module == null) {
            throw new NotFoundException();
        }
        setResponseContentType(response);
        JSONWriter json = this.json.jsonWriter(response.getOutputStream());
        json.startObject();
        addStandardVersion(json);
        addServerInformation(json, module, request);
        if (shouldWriteProduces()) {
            json.propertyName("produces");
            json.startArray();
            json.value("application/json");
            json.endArray();
        }
        // A TreeSet, so each complex type name is written once, in sorted order.
        TreeSet<String> definitions = new TreeSet<>();
        // Shared by all handlers, so handlers whose body parameters are the same point to one
        // payload definition.
        List<Payload> payloads = new ArrayList<>();
        List<String> consumes = new ArrayList<>();
        // A new counter for each document, so payload numbering starts again with every request.
        PayLoadCounter counter = new PayLoadCounter();
        json.propertyName("paths");
        json.startObject();
        for (Template template : module.getTemplates().values()) {
            // Rewrites each :name bind as {name}; for example "emp/:id" becomes the path
            // "/emp/{id}".
            json.propertyName("/" + template.uriTemplate.replaceAll(":([A-Za-z0-9_$#]+)", "{$1}"));
            json.startObject();
            for (Handler handler : template.handlers.values()) {
                // The OpenAPI operation key is the method in lower case, e.g. "GET" becomes "get".
                json.propertyName(handler.method.toLowerCase(Locale.ROOT));
                json.startObject();
                includeIfExists(json, "description", Text.escapeHtml(handler.comments));
                List<String> handlerConsumes = new ArrayList<>();
                // Only methods other than GET and DELETE take a body: an AutoREST batch load takes
                // "text/csv", and every other such method takes "application/json".
                if (!"GET".equalsIgnoreCase(handler.method) && !"DELETE".equalsIgnoreCase(handler.method)) {
                    handlerConsumes.add("object/action;type=batch".equals(handler.sourceType) ? "text/csv" : "application/json");
                }
                // Adds only media types not yet seen, keeping the order in which they first appear
                // across the whole module.
                handlerConsumes.stream().filter(c -> !consumes.contains(c)).forEach(consumes::add);
                writeConsumes(json, handlerConsumes);
                // A fresh TreeSet for each handler collects that handler's body parameters.
                writeRequestBodyParameters(json, module, handler, definitions, payloads, new TreeSet<>(), counter,
                        handlerConsumes);
                writeResponses(json, handler);
                // Security requirements are written on each operation, and only for a protected
                // module.
                if (module.isProtected) {
                    writeSecurityReferences(json);
                }
                json.endObject();
            }
            json.endObject();
        }
        json.endObject();
        // Written after the paths because the types and payloads it describes were collected while
        // the paths were written.
        writeDefinitions(json, definitions, payloads, consumes, module.jsonSchema, module.getPayloadPrefix());
        json.endObject();
        // Flushes the writer; closing the response stream is left to the caller.
        json.flush();
    }

    /**
     * Writes only a 200 response, whose schema lists result columns when they can be found.
     */
    private void writeResponses(JSONWriter json, Handler handler) {
        json.propertyName("responses");
        json.startObject();
        json.propertyName("200");
        json.startObject();
        json.property("description", "The result of the " + handler.method + " operation");
        writeStatusContentStart(json);
        json.propertyName("schema");
        json.startObject();
        // Columns are looked up only for GET handlers whose source type starts with "json/" or
        // "csv/", and only when SQL parameters are available; otherwise the list is empty.
        List<Parameter> columns = "GET".equalsIgnoreCase(handler.method) && sqlParams != null
                && handler.sourceType != null && (handler.sourceType.startsWith("json/") || handler.sourceType.startsWith("csv/"))
                        ? sqlParams.getSQLParameters(handler.source) : List.of();
        boolean collection = "json/collection".equals(handler.sourceType) || "json/query;type=feed".equals(handler.sourceType);
        // A collection is wrapped as {type: object, properties: {items: {type: array, items:
        // {...}}}}, and the row object goes inside; the three objects opened here are closed after
        // the columns.
        if (collection) {
            json.property("type", "object");
            json.propertyName("properties");
            json.startObject();
            json.propertyName("items");
            json.startObject();
            json.property("type", "array");
            json.propertyName("items");
            json.startObject();
        }
        json.property("type", "object");
        if (!columns.isEmpty()) {
            json.propertyName("properties");
            json.startObject();
            for (Parameter column : columns) {
                json.propertyName(column.name);
                json.startObject();
                includeIfExists(json, "type", getOpenAPIType(column.paramType));
                json.endObject();
            }
            json.endObject();
        }
        if (collection) {
            json.endObject();
            json.endObject();
            json.endObject();
        }
        json.endObject();
        writeStatusContentEnd(json);
        json.endObject();
        json.endObject();
    }

    /** Reads the module, its templates, handlers and parameters; null when there is no such published module. */
    private Module module(String modulePath) throws SQLException {
        // This check picks the SQL to run and whether protection is looked up.
        boolean oracle = ConnectionType.ORACLE.matches(conn);
        // Inserts the protection columns just before the first " from", which follows m.comments.
        String modules = oracle ? MODULES.replaceFirst(" from", PROTECTION + " from") : MODULES;
        try (PreparedStatement ps = conn.prepareStatement(modules);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Both sides have their leading and trailing slashes removed, so "/hr/" matches
                // "hr"; the first matching row wins.
                if (!trim(rs.getString("uri_prefix")).equals(trim(modulePath))) {
                    continue;
                }
                Module module = new Module();
                module.id = rs.getInt("id");
                module.name = rs.getString("name");
                module.prefix = rs.getString("uri_prefix");
                module.status = rs.getString("status");
                module.comments = rs.getString("comments");
                module.setPayloadPrefix(module.name);
                // A TreeMap keeps the templates sorted by URI template.
                module.setTemplates(new java.util.TreeMap<>());
                templates(module);
                // Evaluated while rs is still on the module's row, because the checker reads that
                // row's columns. The && short-circuit keeps the checker from being called when the
                // database is not Oracle.
                module.isProtected = oracle && security.isModuleProtected(module, rs);
                containsSecuredEndpoints |= module.isProtected;
                return module;
            }
        }
        // No published module matched, so the path is tried as the alias of an enabled object.
        return object(modulePath, oracle);
    }

    /** Builds the module of the enabled table or view whose alias is the path; null when there is none. */
    private Module object(String modulePath, boolean oracle) throws SQLException {
        // The pattern cursor must go before the outer " from ords_metadata"; the first " from" in
        // OBJECTS belongs to the duality-view subquery.
        try (PreparedStatement ps = conn.prepareStatement(oracle ? OBJECTS.replaceFirst(" from ords_metadata",
                PATTERNS + " from ords_metadata") : OBJECTS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (!trim(rs.getString("object_alias")).equals(trim(modulePath))) {
                    continue;
                }
                Module module = new Module();
                module.isAutoREST = true;
                module.id = rs.getInt("id");
                module.name = rs.getString("object_alias");
                module.prefix = "/" + trim(module.name) + "/";
                module.jsonSchema = rs.getString("json_schema");
                module.setPayloadPrefix(module.name);
                // Besides returning the body columns, this fills the module's primary keys.
                List<Parameter> columns = columns(module, rs.getString("parsing_schema"), rs.getString("parsing_object"));
                // Picks the alphabetically smallest primary key column name, in database case.
                // With keys EMP_ID and DEPT_ID, the item template becomes ":DEPT_ID".
                String key = module.getPrimaryKyes().stream().map(column -> column.name).min(String::compareTo).orElse(null);
                for (String[] handled : AUTO_REST) {
                    boolean item = handled[0].equals(":");
                    // An object without a primary key gets only the four collection-level
                    // handlers.
                    if (item && key == null) {
                        continue;
                    }
                    Handler handler = new Handler();
                    handler.uriTemplate = item ? ":" + key : handled[0];
                    handler.method = handled[1];
                    handler.sourceType = handled[2];
                    if (!handler.method.equals("GET") && !handler.method.equals("DELETE")) {
                        // POST and PUT get every column as a body parameter; the same Parameter
                        // objects are shared by those handlers.
                        columns.forEach(column -> handler.parameters.put(column.name, column));
                    }
                    if (item) {
                        // An item handler also gets the key as an implicit URI parameter, so it is
                        // written as a path parameter.
                        handler.parameters.put(key, implicit(key, "URI"));
                    }
                    // Handlers with the same URI template share one template: "" holds GET, POST
                    // and DELETE, and the key template holds GET, PUT and DELETE.
                    Template template = module.getTemplates().computeIfAbsent(handler.uriTemplate, uri -> new Template());
                    template.uriTemplate = handler.uriTemplate;
                    template.handlers.put(handler.method, handler);
                }
                module.isProtected = oracle && security.isModuleProtected(module, rs);
                containsSecuredEndpoints |= module.isProtected;
                return module;
            }
        }
        return null;
    }

    /**
     * @return the object's columns as body parameters, named as in JSON (lower-cased), of their database types; its
     *         primary key columns are added to the module's
     */
    private List<Parameter> columns(Module module, String owner, String object) throws SQLException {
        List<Parameter> columns = new ArrayList<>();
        // The statement takes the owner and the object name, and returns column_name, data_type
        // and pk for each column.
        try (PreparedStatement ps = conn.prepareStatement(JDBCTabularResources.COLUMNS)) {
            ps.setString(1, owner);
            ps.setString(2, object);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Parameter column = new Parameter();
                    // Lower case is the name the column has in the JSON body.
                    column.name = rs.getString("column_name").toLowerCase(Locale.ROOT);
                    column.bindName = column.name;
                    column.sourceType = "body";
                    column.accessMethod = "IN";
                    column.paramType = types.normalizeComplexType(rs.getString("data_type"));
                    columns.add(column);
                    if (rs.getInt("pk") > 0) {
                        // A copy, so giving the key its database-case name leaves the body
                        // parameter untouched.
                        Parameter key = column.deepCopy();
                        key.name = rs.getString("column_name");
                        module.getPrimaryKyes().add(key);
                    }
                }
            }
        }
        return columns;
    }

    private void templates(Module module) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(TEMPLATES)) {
            ps.setInt(1, module.id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Template template = new Template();
                    template.uriTemplate = rs.getString("uri_template");
                    // The handlers are read before the template is stored; if two rows have the
                    // same uri_template, the later one replaces the earlier.
                    handlers(template, rs.getLong("id"));
                    module.getTemplates().put(template.uriTemplate, template);
                }
            }
        }
    }

    private void handlers(Template template, long templateId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(HANDLERS)) {
            ps.setLong(1, templateId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Handler handler = new Handler();
                    // Upper-casing the method makes the "GET" and "DELETE" checks and the handler
                    // keys independent of how the method was stored.
                    handler.method = rs.getString("method").toUpperCase(Locale.ROOT);
                    handler.sourceType = rs.getString("source_type");
                    handler.source = rs.getString("source");
                    handler.comments = rs.getString("comments");
                    // Copied onto the handler so that inPath can test binds against its template.
                    handler.uriTemplate = template.uriTemplate;
                    parameters(handler, rs.getLong("id"));
                    template.handlers.put(handler.method, handler);
                }
            }
        }
    }

    private void parameters(Handler handler, long handlerId) throws SQLException {
        // Lower-cased because the bind extractor returns lower-case names.
        List<String> declared = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(PARAMETERS)) {
            ps.setLong(1, handlerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Parameter parameter = new Parameter();
                    parameter.name = rs.getString("name");
                    parameter.bindName = rs.getString("bind_variable_name");
                    parameter.sourceType = rs.getString("source_type");
                    parameter.accessMethod = rs.getString("access_method");
                    parameter.paramType = rs.getString("param_type");
                    parameter.comments = rs.getString("comments");
                    handler.parameters.put(parameter.name, parameter);
                    if (parameter.bindName != null) {
                        declared.add(parameter.bindName.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        // Binds named after ImplicitParameter values are supplied by the server, so they are not
        // listed.
        Set<String> implicitNames = new TreeSet<>();
        for (ImplicitParameter implicit : ImplicitParameter.values()) {
            implicitNames.add(implicit.parameterName());
        }
        for (String bind : bindExtractor.binds(handler.source)) {
            // Skips binds that are declared, implicit, or already present under that name.
            if (declared.contains(bind) || implicitNames.contains(bind) || handler.parameters.containsKey(bind)) {
                continue;
            }
            // An undeclared bind found in the template is a URI parameter; any other is a query
            // parameter for GET and a body parameter otherwise. With template "emp/:id" and source
            // "... where id = :id and d = :dept" on GET, id goes to the URI and dept to the query.
            handler.parameters.put(bind,
                    implicit(bind, inPath(bind, handler) ? "URI" : "GET".equals(handler.method) ? "query" : "body"));
        }
    }

    /** @return an implicit string parameter: a bind that no parameter declares */
    private static Parameter implicit(String bind, String sourceType) {
        // Every undeclared bind is typed STRING and IN, and is flagged implicit so that its
        // description differs.
        Parameter parameter = new Parameter();
        parameter.implicit = true;
        parameter.name = bind;
        parameter.bindName = bind;
        parameter.accessMethod = "IN";
        parameter.paramType = "STRING";
        parameter.sourceType = sourceType;
        return parameter;
    }

    private static boolean inPath(String name, Handler handler) {
        // Matches ":name" not followed by a word character, $ or #, or "{name}", case-sensitively.
        // In "emp/:id", "id" is found but "i" is not.
        String quoted = Pattern.quote(name);
        return handler.uriTemplate != null
                && Pattern.compile(":" + quoted + "(?![\\w$#])|\\{" + quoted + "\\}").matcher(handler.uriTemplate).find();
    }

    private static String trim(String path) {
        // Strips every leading and trailing slash, e.g. "//hr/" becomes "hr"; null becomes "".
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    protected void addStandardVersion(JSONWriter json) {
        json.property("swagger", "2.0");
    }

    protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest request) {
        json.propertyName("info");
        json.startObject();
        json.property("title", "ORDS generated API for " + module.name);
        json.property("version", "1.0.0");
        includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
        json.endObject();
        json.property("host", request.getServerName() + ":" + request.getServerPort());
        // Removes the first "/open-api-catalog" and ensures a trailing slash; for example
        // "/ords/hr/open-api-catalog/emp" becomes "/ords/hr/emp/".
        String path = request.getRequestURI().replaceFirst("/open-api-catalog", "");
        json.property("basePath", path.endsWith("/") ? path : path + "/");
        json.propertyName("schemes");
        json.startArray();
        json.value(request.getScheme());
        json.endArray();
    }

    /**
     * Subclasses can return false to leave out the document-level "produces" array.
     */
    protected boolean shouldWriteProduces() {
        return true;
    }

    protected void writeConsumes(JSONWriter json, List<String> consumes) {
        // An operation with nothing to consume gets no "consumes" member.
        if (consumes.isEmpty()) {
            return;
        }
        json.propertyName("consumes");
        json.startArray();
        consumes.forEach(json::value);
        json.endArray();
    }

    /** Writes the operation's parameters: path, query and header ones, and its body as a payload reference. */
    protected void writeRequestBodyParameters(JSONWriter json, Module module, Handler handler,
            TreeSet<String> definitions, List<Payload> payloads, TreeSet<Parameter> payload,
            PayLoadCounter payloadCounter, List<String> consumes) {
        // A handler without parameters gets no "parameters" array at all, and so no payload
        // either.
        if (handler.parameters.isEmpty()) {
            return;
        }
        // There is a body only for a non-GET handler with at least one IN parameter that is
        // neither a header nor in the path.
        boolean body = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);
        json.propertyName("parameters");
        json.startArray();
        for (Parameter parameter : handler.parameters.values()) {
            // OUT parameters are not request inputs, so only IN and INOUT ones are written.
            if (!"IN".equalsIgnoreCase(parameter.accessMethod) && !"INOUT".equalsIgnoreCase(parameter.accessMethod)) {
                continue;
            }
            String in = getOpenAPIIn(parameter, handler);
            // When there is a body, a parameter that would land in the query but was not declared
            // as a query parameter goes into the payload instead, and its complex type is recorded
            // for the definitions.
            if (body && "query".equals(in) && !"query".equals(parameter.sourceType)) {
                payload.add(parameter);
                if (!types.isSimpleType(parameter)) {
                    definitions.add(parameter.paramType);
                }
                continue;
            }
            json.startObject();
            json.property("name", parameter.name);
            json.property("in", in);
            includeIfExists(json, "type", getOpenAPIType(parameter.paramType));
            includeIfExists(json, "pattern", types.getSimpleTypePattern(parameter.paramType));
            if ("path".equals(in)) {
                json.propertyName("required");
                json.value(Boolean.TRUE);
            }
            // A declared parameter uses its comments; an implicit one on an AutoREST module with
            // keys names those keys, and any other implicit one reads "implicit".
            includeIfExists(json, "description", !parameter.implicit ? Text.escapeHtml(parameter.comments)
                    : module.isAutoREST && !module.getPrimaryKyes().isEmpty() ? buildPrimaryKeysSentence(module) : "implicit");
            json.endObject();
        }
        if (!payload.isEmpty()) {
            // The first distinct payload of module "emp" is "emp_ITEM" and the next is
            // "emp_ITEM_2". Since Payload equality compares only parameters, an equal candidate
            // reuses the stored payload's name without advancing the counter.
            Payload candidate = new Payload(handler, payload,
                    module.getPayloadPrefix() + "_ITEM" + (payloadCounter.payloadId > 1 ? "_" + payloadCounter.payloadId : ""));
            if (payloads.contains(candidate)) {
                candidate = payloads.get(payloads.indexOf(candidate));
            } else {
                payloads.add(candidate);
                payloadCounter.increment();
            }
            json.startObject();
            json.property("name", "payload");
            json.property("in", "body");
            json.propertyName("schema");
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + candidate.name);
            json.endObject();
            json.endObject();
        }
        json.endArray();
    }

    protected void writeStatusContentStart(JSONWriter json) {
        // v2: the schema is a member of the response itself
    }

    protected void writeStatusContentEnd(JSONWriter json) {
        // v2: the schema is a member of the response itself
    }

    /**
     * Lists the four schemes as separate requirement objects with empty scope lists, so in OpenAPI
     * any one of them satisfies the operation.
     */
    protected void writeSecurityReferences(JSONWriter json) {
        json.propertyName("security");
        json.startArray();
        for (String scheme : new String[] { "BasicAuth", "OAuth2Implicit", "OAuth2Code", "OAuth2ClientCredentials" }) {
            json.startObject();
            json.propertyName(scheme);
            json.startArray();
            json.endArray();
            json.endObject();
        }
        json.endArray();
    }

    protected void writeDefinitions(JSONWriter json, Set<String> rawOracleTypes, List<Payload> payloads,
            List<String> consumes, String payloadSchema, String payloadSchemaName) {
        writeSecurityDefinitions(json);
        // Nothing is written when there are no types, no payloads and no duality-view schema.
        if (skipDefinitions(rawOracleTypes, payloads) && payloadSchema == null) {
            return;
        }
        json.propertyName("definitions");
        json.startObject();
        writeDefinitionsAndPayloads(json, rawOracleTypes, payloads, payloadSchema, payloadSchemaName);
        json.endObject();
    }

    protected String getDefinitionsPrefix() {
        return "#/definitions/";
    }

    /** Writes the schemas of the database types and of the payloads (and of a duality view's documents). */
    protected void writeDefinitionsAndPayloads(JSONWriter json, Set<String> rawOracleTypes, List<Payload> payloads,
            String payloadSchema, String payloadSchemaName) {
        // Excluded types are skipped; a type is written under its raw name with the schema of its
        // normalized form.
        for (String type : rawOracleTypes) {
            if (!types.isExcludedComplexType(type)) {
                json.propertyName(type);
                types.handleComplexOutType(json, types.normalizeComplexType(type));
            }
        }
        for (Payload payload : payloads) {
            json.propertyName(payload.name);
            json.startObject();
            json.property("type", "object");
            json.propertyName("properties");
            json.startObject();
            // Simple parameters get an inline type, and complex ones a $ref to the type definition
            // written by the loop above.
            for (Parameter parameter : payload.parameters) {
                json.propertyName(parameter.name);
                if (types.isSimpleType(parameter)) {
                    json.startObject();
                    includeIfExists(json, "type", getOpenAPIType(parameter.paramType));
                    json.endObject();
                } else {
                    json.startObject();
                    json.property("$ref", getDefinitionsPrefix() + parameter.paramType);
                    json.endObject();
                }
            }
            json.endObject();
            json.endObject();
        }
        if (payloadSchema != null) {
            // A duality view's JSON schema is appended under the module's payload prefix.
            new DualityViewsSchemaProcessor().append(payloadSchemaName, payloadSchema, json);
        }
    }

    /** Writes the request bodies of the payloads (v3 only). */
    protected void writeBodies(JSONWriter json, List<Payload> payloads, List<String> consumes) {
        if (payloads.isEmpty()) {
            return;
        }
        json.propertyName("requestBodies");
        json.startObject();
        // Declares each payload as an application/json request body that refers to the payload's
        // schema.
        for (Payload payload : payloads) {
            json.propertyName(payload.name);
            json.startObject();
            json.propertyName("content");
            json.startObject();
            json.propertyName("application/json");
            json.startObject();
            json.propertyName("schema");
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + payload.name);
            json.endObject();
            json.endObject();
            json.endObject();
            json.endObject();
        }
        json.endObject();
    }

    protected boolean skipDefinitions(Set<String> rawOracleTypes, List<Payload> payloads) {
        return rawOracleTypes.isEmpty() && payloads.isEmpty();
    }

    /** @return whether the request's Accept header names the media type */
    protected boolean isAccepted(HttpServletRequest request, String mediaType) {
        Enumeration<String> accepts = request.getHeaders("Accept");
        while (accepts != null && accepts.hasMoreElements()) {
            for (String accept : accepts.nextElement().split(",")) {
                if (accept.trim().replace(" ", "").startsWith(mediaType.replace(" ", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void includeIfExists(JSONWriter json, String name, String value) {
        // Null and empty values leave the member out.
        if (value != null && !value.isEmpty()) {
            json.property(name, value);
        }
    }

    protected boolean hasBodyParameters(Handler handler) {
        for (Parameter parameter : handler.parameters.values()) {
            // Path membership is tested by bind name, falling back to the parameter's name when it
            // has none.
            if ("IN".equalsIgnoreCase(parameter.accessMethod) && !"HEADER".equalsIgnoreCase(parameter.sourceType)
                    && !inPath(parameter.bindName == null ? parameter.name : parameter.bindName, handler)) {
                return true;
            }
        }
        return false;
    }

    /** @return where the parameter is: {@code path}, {@code header} or {@code query} */
    protected String getOpenAPIIn(Parameter parameter, Handler handler) {
        // A header parameter wins first; a URI parameter counts as a path parameter only when its
        // name or bind name appears in the template, and everything else, body parameters
        // included, comes back as "query".
        if ("HEADER".equalsIgnoreCase(parameter.sourceType)) {
            return "header";
        }
        if ("URI".equalsIgnoreCase(parameter.sourceType)
                && (inPath(parameter.name, handler) || (parameter.bindName != null && inPath(parameter.bindName, handler)))) {
            return "path";
        }
        return "query";
    }

    /** @return the OpenAPI type of a parameter type */
    protected String getOpenAPIType(String paramType) {
        // The match ignores case, and null or any unlisted type gives "string"; for example
        // "NUMBER" gives "number" and "DATE" gives "string".
        if (paramType == null) {
            return "string";
        }
        switch (paramType.toUpperCase(Locale.ROOT)) {
        case "INT":
        case "INTEGER":
        case "LONG":
            return "integer";
        case "DOUBLE":
        case "NUMBER":
            return "number";
        case "BOOLEAN":
            return "boolean";
        default:
            return "string";
        }
    }

    /**
     * Lists the keys in the module's primary key order, e.g. "The primary key of the object:
     * DEPT_ID EMP_ID".
     */
    protected String buildPrimaryKeysSentence(Module module) {
        StringBuilder sentence = new StringBuilder("The primary key of the object:");
        for (Parameter key : module.getPrimaryKyes()) {
            sentence.append(' ').append(key.name);
        }
        return sentence.toString();
    }
}
