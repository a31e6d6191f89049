/*
 * Parses privilege documents into three lookups: privilege name to the authorization constraint of
 * its roles, route pattern to privilege name, and module name to privilege name. The Builder reads
 * any number of documents, each optionally under an API's base path, and build freezes the maps.
 * Requests are checked against patterns in the order they were read, so the first matching pattern
 * decides, while names and modules met again later replace earlier entries.
 */
package oracle.dbtools.rest.resource.privileges.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Privileges defined in JSON documents: a list (or an object with a {@code privileges} list) of
 * {@code {"name": ..., "roles": [...], "patterns": [...], "modules": [...]}}. A privilege protects the request
 * paths its patterns match (under the API's base path when it belongs to an API) and the modules it names.
 */
public final class JSONPrivilegeSet {
    private final Map<String, AuthorizationConstraint> constraints;
    private final Map<RoutePattern, String> patterns;
    private final Map<String, String> modules;

    private JSONPrivilegeSet(Builder b) {
        this.constraints = Map.copyOf(b.constraints);
        // A LinkedHashMap rather than Map.copyOf, because the matching loop relies on insertion
        // order, which Map.copyOf does not keep.
        this.patterns = new LinkedHashMap<>(b.patterns);
        this.modules = Map.copyOf(b.modules);
    }

    /** @return the constraint of the first privilege whose pattern matches the request's path, or null */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        for (Map.Entry<RoutePattern, String> pattern : patterns.entrySet()) {
            if (pattern.getKey().matches(request) != null) {
                // The loop stops at the first match, so an earlier broad pattern shadows a later
                // narrower one.
                return constraints.get(pattern.getValue());
            }
        }
        return null;
    }

    public AuthorizationMappings mappings() {
        // Looks constraints up by privilege name, giving null for a name that was not read.
        return constraints::get;
    }

    /** @return the name of the privilege protecting the module, or null */
    public String modulePrivilege(String moduleName) {
        return modules.get(moduleName);
    }

    public static class Dependencies {
        final JSONObjects json;
        final AuthorizationConstraints auth;
        final Log log;

        public Dependencies(JSONObjects json, AuthorizationConstraints auth, Log log) {
            this.json = json;
            this.auth = auth;
            this.log = log;
        }
    }

    public static class Builder {
        private final Dependencies deps;
        private final RoutePatterns routes = new RoutePatterns();
        private final Map<String, AuthorizationConstraint> constraints = new LinkedHashMap<>();
        private final Map<RoutePattern, String> patterns = new LinkedHashMap<>();
        private final Map<String, String> modules = new LinkedHashMap<>();

        public Builder(Dependencies deps) {
            this.deps = deps;
        }

        /** Adds the privileges of an API; their patterns are under the API's base path. */
        public Builder add(APIDescription api, InputStream in) throws IOException {
            read(api.basePath(), in);
            return this;
        }

        public Builder add(InputStream in) throws IOException {
            read("", in);
            return this;
        }

        private void read(String base, InputStream in) throws IOException {
            Object document;
            try {
                // The whole stream is read into a string first; a parse failure surfaces as an
                // IOException carrying the parser's message.
                document = deps.json.read(StreamCopy.string(in));
            } catch (IllegalArgumentException e) {
                throw new IOException("not a privileges document: " + e.getMessage(), e);
            }
            if (document instanceof JSONObject) {
                // An object wrapper is replaced by its privileges member; if that is missing or
                // not a list, the next check rejects the document.
                document = ((JSONObject) document).get("privileges");
            }
            if (!(document instanceof JSONArray)) {
                throw new IOException("not a privileges document: a list of privileges is expected");
            }
            for (Object item : ((JSONArray) document).values()) {
                JSONObject privilege = (JSONObject) item;
                String name = (String) privilege.get("name");
                // A nameless privilege is logged and skipped, so it adds no constraint and
                // protects no path or module.
                if (name == null) {
                    deps.log.warning("privilege without a name left out: " + privilege);
                    continue;
                }
                // A later privilege with the same name replaces the earlier constraint; missing
                // roles give an empty role list.
                constraints.put(name, deps.auth.roles(strings(privilege.get("roles"))));
                for (String pattern : strings(privilege.get("patterns"))) {
                    // Joins without doubling the slash: base /hr/ and pattern /emp/:id give
                    // /hr/emp/:id, and with no API the pattern stays as it is.
                    String path = base.endsWith("/") && pattern.startsWith("/") ? base + pattern.substring(1)
                            : base + pattern;
                    patterns.put(routes.routePattern(path), name);
                }
                for (String module : strings(privilege.get("modules"))) {
                    // A module named by several privileges ends up with the last one read.
                    modules.put(module, name);
                }
            }
        }

        private static List<String> strings(Object array) {
            List<String> strings = new ArrayList<>();
            if (array instanceof JSONArray) {
                ((JSONArray) array).values().forEach(v -> strings.add(String.valueOf(v)));
            }
            return strings;
        }

        public JSONPrivilegeSet build() {
            return new JSONPrivilegeSet(this);
        }
    }
}
