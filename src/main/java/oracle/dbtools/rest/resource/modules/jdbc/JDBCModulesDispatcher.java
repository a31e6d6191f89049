package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * Serves the REST services defined in the database (ORDS_METADATA): the handlers of the published modules, each
 * template's pattern resolved under its module's URI prefix as for the XML modules and the catalogs, and the
 * AutoREST tables and views enabled there, under {@code /<object alias>/}: the collection ({@code GET}, a
 * {@code POST} inserts, a {@code DELETE} with {@code ?q=} deletes what the filter matches), {@code batchload}
 * ({@code POST} of CSV rows) and the item by its primary key ({@code GET}, {@code PUT}, {@code DELETE}); an enabled
 * procedure or function is called by a {@code POST} to {@code /<object alias>/}. The handler's
 * metadata comes from the {@link JDBCResources}, the generator of its source type answers. A module protected by a
 * privilege asks for it ({@link JDBCPrivilegeConstraints}).
 */
@Provides(DispatchableServlet.class)
@Priority(Integer.MAX_VALUE - 1)
public class JDBCModulesDispatcher extends DispatchableServletBase implements HasAuthorizationMappings {
    /**
     * One row per handler of a published module. Rows are ordered by module, template and handler,
     * so a template's handlers come together and its first row gives the prefix. When several
     * privileges protect a module, the greatest name is kept. The page size falls back from
     * handler to module.
     */
    private static final String HANDLERS = "select m.id module_id, m.uri_prefix, (select max(pm.privilege_name)"
            + " from ords_metadata.user_ords_privilege_modules pm where pm.module_id = m.id) privilege,"
            + " t.id template_id, t.uri_template, h.id, h.method, h.source_type,"
            + " nvl(h.items_per_page, m.items_per_page) items_per_page"
            + " from ords_metadata.user_ords_modules m, ords_metadata.user_ords_templates t,"
            + " ords_metadata.user_ords_handlers h"
            + " where m.status = 'PUBLISHED' and t.module_id = m.id and h.template_id = t.id order by m.id, t.id, h.id";
    /**
     * One row per enabled object. The key column is the smallest-named column of the primary key,
     * so a composite key yields one item template on a single column. The key column is null when
     * there is no primary key.
     */
    private static final String OBJECTS = "select o.id, o.object_alias, o.type, (select min(kc.column_name)"
            + " from all_constraints k, all_cons_columns kc where k.owner = o.parsing_schema"
            + " and k.table_name = o.parsing_object and k.constraint_type = 'P' and kc.owner = k.owner"
            + " and kc.constraint_name = k.constraint_name) key_column"
            + " from ords_metadata.user_ords_enabled_objects o where o.status = 'ENABLED'";
    /** The types of enabled objects that are called rather than queried. */
    private static final Set<String> PROGRAMS = Set.of("PROCEDURE", "FUNCTION");
    /** The page size of a module or object that sets none. */
    private static final int DEFAULT_PAGE_SIZE = 25;
    private static final long serialVersionUID = 1L;

    private final transient Connection conn;
    private final transient ResourceModulePatterns routes;
    private final transient JDBCResources jdbc;
    private final transient ResourceGenerators generators;
    private final transient JDBCPrivilegeConstraints privileges;
    private final transient ModulesDispatcherDelegate delegate;
    /**
     * The score of the most recent canDispatch call. service and authorizationConstraint both read
     * it.
     */
    private transient DispatchScore chosen = DispatchScore.NO_MATCH;

    @Inject
    JDBCModulesDispatcher(DispatchableServletDependencies deps, @Named("ords") Connection conn,
            ResourceModulePatterns routes, JDBCResources jdbc, ResourceGenerators generators,
            JDBCPrivilegeConstraints privileges) {
        super(deps);
        this.conn = conn;
        this.routes = routes;
        this.jdbc = jdbc;
        this.generators = generators;
        this.privileges = privileges;
        this.delegate = new ModulesDispatcherDelegate(deps, generators);
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // Modules are read from the database on every call, so published changes are seen without
        // a restart.
        List<Dispatchable<ServletRequest>> modules = new ArrayList<>();
        try {
            for (DispatchMetaData module : modules()) {
                // Each handle is a Chosen record. When that handler is picked, the JDBC resources
                // map it to generator metadata.
                modules.add(XMLResourceModuleSet.dispatchable(module,
                        chosen -> jdbc.generatorMetadata((JDBCChosenResource) chosen)));
            }
        } catch (SQLException e) {
            // modules() returns nothing when it throws, so a read failure leaves no modules and
            // this dispatcher answers no match rather than an error.
            deps.log().warning("REST services of the database not read: " + e.getMessage());
        }
        chosen = new ModulesChooser(deps.log(), deps.timers(), modules).canDispatch(request);
        return chosen;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.service(req, resp);
    }

    /** @return the constraint of the privilege protecting the module of the chosen handler, or null */
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        // Only a score that carries common metadata names a privilege. No match, or no privilege,
        // gives null, meaning no constraint.
        String privilege = chosen instanceof HasCommonMetaData ? ((HasCommonMetaData) chosen).common().requiresPrivilege()
                : null;
        return privilege == null ? null : privileges.privilege(privilege);
    }

    @Override
    public AuthorizationMappings mappings() {
        // Any privilege is looked up by name through the same constraints as
        // authorizationConstraint.
        return privileges::privilege;
    }

    /** @return the published modules and the enabled objects, as dispatch metadata with chosen resources as handles */
    private List<DispatchMetaData> modules() throws SQLException {
        Map<Number, DispatchMetaData.Builder> modules = new LinkedHashMap<>();
        Map<Number, List<Handler>> templates = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(HANDLERS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Every row of a module sets the privilege again. The subquery depends only on the
                // module id, so the value is the same on each row.
                modules.computeIfAbsent(rs.getBigDecimal("module_id"),
                        id -> DispatchMetaData.builder()).requiresPrivilege(rs.getString("privilege"));
                // Null only when neither the handler nor the module sets a page size. The default
                // of 25 then applies.
                Number pageSize = rs.getBigDecimal("items_per_page");
                templates.computeIfAbsent(rs.getBigDecimal("template_id"), id -> new ArrayList<>())
                        .add(new Handler(rs.getBigDecimal("module_id"), rs.getString("uri_prefix"),
                                rs.getString("uri_template"), rs.getString("method"), rs.getBigDecimal("id"),
                                rs.getString("source_type"), pageSize == null ? DEFAULT_PAGE_SIZE : pageSize.intValue()));
            }
        }
        for (List<Handler> handlers : templates.values()) {
            // A template's module is taken from its first handler. Every handler of a template
            // belongs to the same module because of the join.
            pathTemplate(modules.get(handlers.get(0).moduleId), handlers);
        }
        try (PreparedStatement ps = conn.prepareStatement(OBJECTS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Number id = rs.getBigDecimal("id");
                // For example, the alias emp gives the prefix /emp/.
                String prefix = "/" + rs.getString("object_alias") + "/";
                DispatchMetaData.Builder object = DispatchMetaData.builder();
                // Stored under key -id-1, e.g. object 7 under -8, so even id 0 gets a negative
                // key, apart from module ids.
                modules.put(-id.longValue() - 1, object);
                // A procedure or function gets only the POST that calls it: no collection, batch
                // load or item templates.
                if (PROGRAMS.contains(rs.getString("type"))) {
                    pathTemplate(object, List.of(object(id, prefix, ".", "POST", "object/execute")));
                    continue;
                }
                // The three methods share one template. Because two of them write, all three are
                // marked editable.
                pathTemplate(object, List.of(object(id, prefix, ".", "GET", "object/collection"),
                        object(id, prefix, ".", "POST", "object/item"),
                        object(id, prefix, ".", "DELETE", "object/action;type=delete_filter")));
                pathTemplate(object, List.of(object(id, prefix, "batchload", "POST", "object/action;type=batch")));
                String key = rs.getString("key_column");
                // Without a primary key column, no item template is added. For example, key EMPNO
                // gives the template :EMPNO.
                if (key != null) {
                    pathTemplate(object, List.of(object(id, prefix, ":" + key, "GET", "object/item"),
                            object(id, prefix, ":" + key, "PUT", "object/item"),
                            object(id, prefix, ":" + key, "DELETE", "object/item")));
                }
            }
        }
        List<DispatchMetaData> built = new ArrayList<>();
        // Modules come out in id order, followed by enabled objects in the order they were read.
        modules.values().forEach(module -> built.add(module.build()));
        return built;
    }

    /** A handler of an enabled object: the object's id stands for the module, the handler id is 0. */
    private static Handler object(Number id, String prefix, String template, String method, String sourceType) {
        // Every object handler has id 0, so the object id in the module slot and the source type
        // tell them apart.
        return new Handler(id, prefix, template, method, 0, sourceType, DEFAULT_PAGE_SIZE);
    }

    /** Adds a template with its handlers; it is editable when one of them writes. */
    private void pathTemplate(DispatchMetaData.Builder module, List<Handler> handlers) {
        Handler first = handlers.get(0);
        // The pattern comes from the first handler's prefix and template, so all handlers in the
        // list must share them.
        RoutePattern pattern = routes.servicePattern(first.prefix, first.template);
        // One writing method makes the template editable, and that flag goes to every handler of
        // it, reads included.
        boolean editable = handlers.stream().anyMatch(handler -> !HttpMethod.isRead(handler.method));
        PathTemplateMetaData.Builder template = PathTemplateMetaData.builder(pattern);
        for (Handler handler : handlers) {
            // Pairs the handler's page size with the pagination of its source type's generator.
            PaginationMetadata pagination = new PaginationMetadataImpl(handler.pageSize,
                    generators.pagination(handler.sourceType));
            template.add(MethodMetaData.builder(handler.method).handle(new Chosen(pattern, handler.id, handler.moduleId,
                    pagination, editable, handler.sourceType, null)).build());
        }
        module.pathTemplate(template.build());
    }

    /** A row of a module's handler, or a handler of an enabled object. */
    private record Handler(Number moduleId, String prefix, String template, String method, Number id,
            String sourceType, int pageSize) {
    }

    /**
     * sourceHead is always null here, since the only construction passes null.
     */
    private record Chosen(RoutePattern pattern, Number id, Number moduleId, PaginationMetadata pagination,
            boolean editable, String sourceType, String sourceHead) implements JDBCChosenResource {
    }
}
