package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.auth.privileges.MappedPrivileges;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The one servlet the HTTP server runs. It matches each request against the {@code @Dispatches} templates of the
 * servlets (when none matches, it asks the {@link DispatchableServlet}s), signs the user in where the servlet requires a
 * privilege, takes a database connection (the signed-in user's, else the pool's), creates the servlet for the request
 * and lets it answer, then returns the connection.
 */
public final class FrontServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FrontServlet.class.getName());
    /** The request attribute naming the user that {@link #signIn} signed in. */
    private static final String USER = FrontServlet.class.getName() + ".user";

    /** Creates a servlet with the request's scope. */
    public interface Instances {
        HttpServlet create(Class<? extends HttpServlet> type, Connection connection, PathTemplates templates)
                throws Exception;
    }

    private final List<PathTemplateRoute> routes = new ArrayList<>();
    private final List<Class<? extends HttpServlet>> dispatchers = new ArrayList<>();
    private final DataSource pool;
    private final Iterable<HasPrivileges> privileges;
    private final Instances instances;

    /**
     * @param servlets the servlet classes; those with an {@code @EnabledBy} setting not true are left out
     * @param settings the configuration settings
     */
    public FrontServlet(Iterable<Class<? extends HttpServlet>> servlets, Predicate<String> settings,
            DataSource pool, Iterable<HasPrivileges> privileges, Instances instances) {
        this.pool = pool;
        this.privileges = privileges;
        this.instances = instances;
        // A disabled servlet is dropped first. A dispatchable one is only ever asked through
        // canDispatch, even if it also has @Dispatches.
        for (Class<? extends HttpServlet> type : servlets) {
            Dispatches dispatches = type.getAnnotation(Dispatches.class);
            EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);
            if (enabledBy != null && !settings.test(enabledBy.value())) {
                continue;
            }
            if (DispatchableServlet.class.isAssignableFrom(type)) {
                dispatchers.add(type);
                continue;
            }
            // A servlet that is neither dispatchable nor annotated is never reached.
            if (dispatches == null) {
                continue;
            }
            Priority priority = type.getAnnotation(Priority.class);
            // Each template is its own route and carries the class's @Priority, or 0 when absent.
            for (PathTemplate template : dispatches.value()) {
                routes.add(new PathTemplateRoute(type, template, priority == null ? 0 : priority.value()));
            }
        }
        // Sorted once. service takes the first route that matches, so this order decides which
        // servlet wins.
        Collections.sort(routes);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Wrapped first, so the servlet sees the user that signIn records later in this request.
        request = signedIn(request);
        // The path runs from the context root and leaves out the query.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        try {
            PathTemplateRoute route = null;
            PathTemplateMatch match = null;
            for (PathTemplateRoute candidate : routes) {
                match = candidate.match(request.getMethod(), path);
                if (match != null) {
                    route = candidate;
                    break;
                }
            }
            // No template matched this method and path, so the dispatchable servlets decide.
            if (route == null) {
                dispatch(request, response);
                return;
            }
            AuthorizationConstraint required = required(route.servlet, request.getMethod());
            // A servlet that requires a privilege runs on the signed-in user's connection;
            // otherwise it runs on a pool connection.
            Connection user = required == null ? null : signIn(request, response, required);
            // null means 401 or 403 has already been answered.
            if (required != null && user == null) {
                return;
            }
            final PathTemplateMatch matched = match;
            // Closed after destroy. connection() gives null when the database cannot be reached;
            // the servlet then gets null, and try-with-resources skips the close.
            try (Connection connection = user != null ? user : connection()) {
                // Checked after the connection is taken. The 415 reaches fail like any other
                // error.
                if (!accepted(route.servlet, request)) {
                    throw new ServletResponseException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                }
                // One instance per request. The template lookup returns this request's match
                // whatever it is asked.
                HttpServlet servlet = instances.create(route.servlet, connection, r -> matched);
                try {
                    servlet.init(getServletConfig());
                    // The servlet's own constraint is checked by a second sign-in, whose
                    // connection authorized closes at once.
                    AuthorizationConstraint constraint = servlet instanceof HttpServletBase
                            ? ((HttpServletBase) servlet).getConstraint(request) : null;
                    if (constraint == null || authorized(request, response, constraint)) {
                        servlet.service(request, response);
                    }
                } finally {
                    // destroy runs even when service throws.
                    servlet.destroy();
                }
            }
        } catch (Exception e) {
            // Only Exceptions are answered here; Errors propagate to the container.
            fail(response, e);
        }
    }

    /** @return the request, naming the user once {@link #signIn} has signed one in */
    private static HttpServletRequest signedIn(HttpServletRequest request) {
        // Once set, the USER attribute overrides the container's user; until then the container's
        // answer stands.
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                Object user = getAttribute(USER);
                return user == null ? super.getRemoteUser() : user.toString();
            }

            @Override
            public Principal getUserPrincipal() {
                Object user = getAttribute(USER);
                return user == null ? super.getUserPrincipal() : user::toString;
            }
        };
    }

    /**
     * @return false when the servlet names the media types it takes ({@code @Accepts}) and the request's body has
     *         another
     */
    private static boolean accepted(Class<?> type, HttpServletRequest request) {
        Accepts accepts = type.getAnnotation(Accepts.class);
        ContentType body = ContentType.contentType(request.getContentType());
        // Reads, a null parsed content type and servlets without @Accepts always pass.
        if (accepts == null || body == null || HttpMethod.isRead(request.getMethod())) {
            return true;
        }
        for (String accepted : accepts.value()) {
            // Only the mediaType() parts are compared.
            if (ContentType.contentType(accepted).mediaType().equals(body.mediaType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the dispatchable servlet that matches the request best answer it; its score is kept in the request
     * attribute {@link DispatchableServlet#SCORE}. When the score names a privilege (e.g. of a module), the servlet
     * protects the request itself ({@link HasAuthorizationMappings}), or a privilege protects the request's path, the
     * user must hold it. A dispatcher that cannot be created for the request (something
     * it needs is not there) is left out.
     */
    private void dispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // One pool connection, possibly null, serves every candidate and the winner. It is closed
        // at the end.
        try (Connection connection = connection()) {
            DispatchableServlet best = null;
            DispatchScore bestScore = DispatchScore.NO_MATCH;
            for (Class<? extends HttpServlet> type : dispatchers) {
                DispatchableServlet candidate;
                try {
                    candidate = (DispatchableServlet) instances.create(type, connection, r -> null);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "dispatcher not available: " + type.getName(), e);
                    continue;
                }
                DispatchScore score = candidate.canDispatch(request);
                // The comparison is strictly less, so on equal scores the earlier dispatcher keeps
                // the win.
                if (score.isMatch() && score.compareTo(bestScore) < 0) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (best == null) {
                throw new NotFoundException();
            }
            String privilege = bestScore instanceof HasCommonMetaData
                    ? ((HasCommonMetaData) bestScore).common().requiresPrivilege() : null;
            // Precedence: the servlet's own mapping, then the score's privilege, then the first
            // MappedPrivileges provider that maps the request.
            AuthorizationConstraint required = best instanceof HasAuthorizationMappings
                    ? ((HasAuthorizationMappings) best).authorizationConstraint(request) : null;
            if (required == null && privilege != null) {
                required = constraint(privilege);
            }
            for (HasPrivileges provider : privileges) {
                if (required == null && provider instanceof MappedPrivileges) {
                    required = ((MappedPrivileges) provider).authorizationConstraint(request);
                }
            }
            // Authorization comes before the score is stored and the servlet is initialized, so a
            // refused request never reaches it.
            if (required != null && !authorized(request, response, required)) {
                return;
            }
            request.setAttribute(DispatchableServlet.SCORE, bestScore);
            best.init(getServletConfig());
            try {
                best.service(request, response);
            } finally {
                best.destroy();
            }
        }
    }

    /**
     * @return the constraint that {@code @RequiresPrivilege} on the servlet or on its {@code doXXX} method sets
     */
    private AuthorizationConstraint required(Class<?> type, String method) {
        RequiresPrivilege requires = type.getAnnotation(RequiresPrivilege.class);
        // For example, GET gives doGet and DELETE gives doDelete.
        String name = "do" + method.charAt(0) + method.substring(1).toLowerCase();
        boolean found = false;
        // The nearest class that declares the method with @RequiresPrivilege overrides the class
        // annotation, and any overload with that name counts. The walk stops at HttpServlet.
        for (Class<?> c = type; !found && c != null && c != HttpServlet.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(RequiresPrivilege.class)) {
                    requires = m.getAnnotation(RequiresPrivilege.class);
                    found = true;
                }
            }
        }
        return requires == null ? null : constraint(requires.value());
    }

    /**
     * @return the constraint of the named privilege
     */
    private AuthorizationConstraint constraint(String privilegeName) {
        // The first provider that defines the name wins. The constraint carries no challenges.
        for (HasPrivileges provider : privileges) {
            Privilege privilege = provider.privilege(privilegeName);
            if (privilege != null) {
                return new AnnotationPrivilegeConstraint(privilege, new AuthenticationChallenge[0]);
            }
        }
        // a privilege no provider defines is held by no one
        throw new ServletResponseException(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * @return whether the request may go on; when not, 401 or 403 has been answered
     * @see #signIn
     */
    private boolean authorized(HttpServletRequest request, HttpServletResponse response,
            AuthorizationConstraint constraint) throws IOException, SQLException {
        // Only the yes or no is kept; the sign-in connection is closed at once.
        try (Connection user = signIn(request, response, constraint)) {
            return user != null;
        }
    }

    /**
     * Signs the user in with HTTP Basic as a database user, checked by opening a connection as that user. A signed-in
     * database user holds the SQL Developer role.
     *
     * @return the signed-in user's connection, for the request to run on; null when 401 or 403 has been answered
     */
    private Connection signIn(HttpServletRequest request, HttpServletResponse response,
            AuthorizationConstraint constraint) throws IOException, SQLException {
        String header = request.getHeader("Authorization");
        Connection user = null;
        // The scheme is matched case-insensitively. Base64 that cannot be decoded counts as no
        // credentials and ends in 401.
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
            int colon = credentials.indexOf(':');
            // Split at the first colon, so the password may hold colons: "u:p:q" is user u with
            // password p:q. An empty user name gets 401.
            if (colon > 0) {
                try {
                    user = pool.getConnection(credentials.substring(0, colon), credentials.substring(colon + 1));
                    // The name is recorded only after the connection has opened.
                    request.setAttribute(USER, credentials.substring(0, colon));
                } catch (SQLException e) {
                    // A refused sign-in is logged at FINE and answered 401 with the challenge
                    // below.
                    LOG.log(Level.FINE, "sign-in failed", e);
                }
            }
        }
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"database\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        // A constraint with no roles admits every signed-in user. One whose roles leave out
        // SQL_DEVELOPER gets 403, after the connection is closed.
        if (!constraint.roles().isEmpty() && !constraint.roles().contains(BuiltInPrivileges.SQL_DEVELOPER)) {
            user.close();
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        return user;
    }

    /** The request's connection from the pool; null when the database cannot be reached. */
    private Connection connection() {
        // Callers carry on with null; only the log records the failure.
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "no database connection", e);
            return null;
        }
    }

    private static void fail(HttpServletResponse response, Throwable e) throws IOException {
        // Wrappers are peeled off until another type, or one with no cause, remains.
        while ((e instanceof ServletException || e instanceof java.lang.reflect.InvocationTargetException)
                && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof ServletResponseException) {
            ServletResponseException error = (ServletResponseException) e;
            // A redirect sets Location and status with no body, and its cause is not logged.
            if (error instanceof MovedPermanentlyException) {
                response.setHeader("Location", ((MovedPermanentlyException) error).location());
                response.setStatus(error.status());
                return;
            }
            if (error.getCause() != null) {
                LOG.log(Level.WARNING, "request failed", error.getCause());
            }
            // sendError throws IllegalStateException on a committed response, so output already
            // sent is left as it is.
            if (!response.isCommitted()) {
                response.sendError(error.status());
            }
            return;
        }
        // Anything else is logged at SEVERE and answered 500.
        LOG.log(Level.SEVERE, "request failed", e);
        if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
