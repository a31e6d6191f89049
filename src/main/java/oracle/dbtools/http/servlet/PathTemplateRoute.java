package oracle.dbtools.http.servlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServlet;

import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

/**
 * One {@code @PathTemplate} of a servlet. Segments are literals, {@code :name} (one segment), {@code :name*} or
 * {@code *} (the rest of the path). Of two templates matching a path, the one with a literal segment where the
 * other has a parameter wins, then a parameter over the rest of the path, then the higher {@code @Priority}.
 */
final class PathTemplateRoute implements Comparable<PathTemplateRoute> {
    /**
     * The order of these values is the specificity order compareTo relies on: a lower kind sorts
     * first.
     */
    private static final int LITERAL = 0, PARAMETER = 1, REST = 2;

    final Class<? extends HttpServlet> servlet;
    final PathTemplate template;
    private final int priority;
    private final String[] segments;
    private final int[] kinds;

    PathTemplateRoute(Class<? extends HttpServlet> servlet, PathTemplate template, int priority) {
        this.servlet = servlet;
        this.template = template;
        this.priority = priority;
        // The -1 limit keeps trailing empty strings, so a template ending in a slash has an empty
        // last literal that only an empty path segment matches.
        this.segments = template.value().split("/", -1);
        this.kinds = new int[segments.length];
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            // A named rest also starts with a colon, so it has to be tested before PARAMETER.
            kinds[i] = s.equals("*") || (s.startsWith(":") && s.endsWith("*")) ? REST
                    : s.startsWith(":") ? PARAMETER : LITERAL;
        }
    }

    /**
     * @return the match of the path (undecoded, from the context root) for that HTTP method, or null
     */
    PathTemplateMatch match(String method, String path) {
        // A template with no methods matches every method; names are compared case-sensitively.
        if (template.methods().length > 0 && !Arrays.asList(template.methods()).contains(method)) {
            return null;
        }
        String[] parts = path.split("/", -1);
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < segments.length; i++) {
            if (kinds[i] == REST) {
                if (i > parts.length) {
                    return null;
                }
                StringJoiner value = new StringJoiner("/");
                for (int j = i; j < parts.length; j++) {
                    value.add(decode(parts[j]));
                }
                // A bare star has length 1 and records no parameter; :name* is recorded under
                // name, without the colon and star.
                if (segments[i].length() > 1) {
                    parameters.put(segments[i].substring(1, segments[i].length() - 1), value.toString());
                }
                // Template segments after a rest are never compared.
                return match(parameters);
            }
            if (i >= parts.length) {
                return null;
            }
            String part = decode(parts[i]);
            // A parameter never matches an empty segment, such as the one between two slashes.
            if (kinds[i] == LITERAL ? !segments[i].equals(part) : part.isEmpty()) {
                return null;
            }
            if (kinds[i] == PARAMETER) {
                parameters.put(segments[i].substring(1), part);
            }
        }
        // Path segments left over after the last template segment fail the match.
        return parts.length == segments.length ? match(parameters) : null;
    }

    private PathTemplateMatch match(Map<String, String> parameters) {
        // The parameters handed out are unmodifiable; Map.copyOf does not keep the insertion order
        // of the LinkedHashMap.
        final Map<String, String> values = Map.copyOf(parameters);
        return new PathTemplateMatch() {
            @Override
            public String name() {
                return template.name();
            }

            @Override
            public String pattern() {
                return template.value();
            }

            @Override
            public Map<String, String> parameters() {
                return values;
            }
        };
    }

    /** The more specific route sorts first. */
    @Override
    public int compareTo(PathTemplateRoute other) {
        // At the first differing position the lower kind wins, so a literal beats a parameter and
        // a parameter beats a rest.
        for (int i = 0; i < Math.min(kinds.length, other.kinds.length); i++) {
            if (kinds[i] != other.kinds[i]) {
                return Integer.compare(kinds[i], other.kinds[i]);
            }
        }
        if (priority != other.priority) {
            // The arguments are reversed so that the higher priority sorts first.
            return Integer.compare(other.priority, priority);
        }
        // When kinds and priority are equal, the route with more segments sorts first.
        return Integer.compare(other.kinds.length, kinds.length);
    }

    private static String decode(String segment) {
        // Plus is escaped first so URLDecoder keeps it as a plus, not a space; a path segment is
        // not form-encoded.
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
