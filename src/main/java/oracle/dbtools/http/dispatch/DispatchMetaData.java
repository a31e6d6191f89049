package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;

/**
 * The dispatch metadata of a set of path templates (e.g. a REST module): the templates and what they share.
 * A request is matched against the templates, the most specific first.
 */
public final class DispatchMetaData implements CommonMetaData {
    /** The servlet context init parameter prefix under which the configuration settings are found. */
    public static final String SETTING = "oracle.dbtools.setting.";
    private final String requiresPrivilege;
    private final DispatchHook hook;
    private final List<String> allowedOrigins;
    private final String disabledBy;
    private final String enabledBy;
    private final List<PathTemplateMetaData> templates;

    private DispatchMetaData(Builder b) {
        this.requiresPrivilege = b.requiresPrivilege;
        this.hook = b.hook;
        this.allowedOrigins = b.allowedOrigins;
        this.disabledBy = b.disabledBy;
        this.enabledBy = b.enabledBy;
        // Sorted once by RoutePattern order, so canDispatch can take the first match as the most
        // specific.
        List<PathTemplateMetaData> sorted = new ArrayList<>(b.templates);
        sorted.sort((x, y) -> x.pattern().compareTo(y.pattern()));
        // Fixed after build: the list cannot be changed through this object.
        this.templates = Collections.unmodifiableList(sorted);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return the route patterns of the templates */
    public List<String> routes() {
        List<String> routes = new ArrayList<>();
        for (PathTemplateMetaData template : templates) {
            routes.add(template.pattern().toString());
        }
        return routes;
    }

    /**
     * @return the score of the most specific template matching the request's path: a {@link MetaDataScore} when
     *         the template answers the method, an {@link AllowedMethodsScore} when not, else no match
     */
    public DispatchScore canDispatch(ServletRequest request) {
        String method = ((HttpServletRequest) request).getMethod();
        for (PathTemplateMetaData template : templates) {
            // The first matching template wins even when it lacks the method: a less specific
            // template that has it is not tried, and the request gets 405.
            if (template.pattern().matches(request) != null) {
                MethodMetaData handler = template.method(method);
                return handler == null ? new AllowedMethodsScore(this, template)
                        : new MetaDataScore(this, template, handler);
            }
        }
        // No template matched the path, so the request is not ours and another dispatcher or a 404
        // can answer.
        return DispatchScore.NO_MATCH;
    }

    /**
     * @return whether the setting named by {@code enabledBy} is not true, or the one named by {@code disabledBy}
     *         is true; settings are the servlet context's init parameters {@link #SETTING}{@code <key>}
     */
    public boolean isDisabled(HttpServletRequest request) {
        // Either rule alone can disable. E.g. enabledBy=x with x unset: disabled; disabledBy=y
        // with y=true: disabled; both unset: enabled.
        return (enabledBy != null && !setting(request, enabledBy)) || (disabledBy != null && setting(request, disabledBy));
    }

    private static boolean setting(HttpServletRequest request, String key) {
        // Without a servlet context every setting reads false, so enabledBy disables and
        // disabledBy does not.
        return request.getServletContext() != null
                && Boolean.parseBoolean(request.getServletContext().getInitParameter(SETTING + key));
    }

    @Override
    public String requiresPrivilege() {
        return requiresPrivilege;
    }

    @Override
    public DispatchHook hook() {
        return hook;
    }

    List<String> allowedOrigins() {
        return allowedOrigins;
    }

    @Override
    public String toString() {
        return routes().toString();
    }

    /**
     * Collects the metadata. The module readers also give the page size, enabledByCondition, the resource bundle, the
     * API versions and description, and describedBy: the dispatch does not use them, so they are not kept.
     */
    public static final class Builder {
        private String requiresPrivilege;
        private DispatchHook hook;
        /**
         * Empty means any origin (see MetaDataScore.policy).
         */
        private List<String> allowedOrigins = List.of();
        private String disabledBy;
        private String enabledBy;
        private final List<PathTemplateMetaData> templates = new ArrayList<>();

        Builder() {
        }

        public Builder requiresPrivilege(String privilege) {
            this.requiresPrivilege = privilege;
            return this;
        }

        public Builder hook(DispatchHook hook) {
            this.hook = hook;
            return this;
        }

        public Builder pageSize(Integer pageSize) {
            return this;
        }

        /** @param origins a comma separated list of origins, or null */
        public Builder allowedOrigins(String origins) {
            // Copied into an immutable list, so the built metadata cannot be changed through it.
            this.allowedOrigins = List.copyOf(Text.commaDelimited(origins));
            return this;
        }

        public Builder disabledBy(String key) {
            this.disabledBy = key;
            return this;
        }

        public Builder enabledBy(String key) {
            this.enabledBy = key;
            return this;
        }

        public Builder enabledByCondition(String condition) {
            return this;
        }

        public Builder resourceBundle(String resourceBundle) {
            return this;
        }

        public Builder introducedSince(APIVersion version) {
            return this;
        }

        public Builder removedSince(APIVersion version) {
            return this;
        }

        public Builder deprecatedSince(APIVersion version) {
            return this;
        }

        public Builder apiDescription(APIDescription api) {
            return this;
        }

        public Builder describedBy(String describedBy) {
            return this;
        }

        /**
         * @throws DuplicateRoutePatternException when a template with the same pattern was added before
         */
        public Builder pathTemplate(PathTemplateMetaData template) {
            // Patterns are compared by text, so a clash fails here instead of leaving one of the
            // two templates never matched.
            for (PathTemplateMetaData added : templates) {
                if (added.pattern().toString().equals(template.pattern().toString())) {
                    throw new DuplicateRoutePatternException(template.pattern());
                }
            }
            templates.add(template);
            return this;
        }

        public DispatchMetaData build() {
            return new DispatchMetaData(this);
        }
    }
}
