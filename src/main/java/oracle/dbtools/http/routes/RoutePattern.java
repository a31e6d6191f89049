package oracle.dbtools.http.routes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A pattern of request paths. In the path, {@code :name} and {@code {name}} match one segment, {@code *},
 * {@code :name*} and {@code {name*}} the rest of the path; an optional query part lists {@code key={name}}
 * (or {@code key=:name}) pairs that take the values of query parameters, or {@code key=value} pairs that must be
 * present as given. A leading slash is not significant. Of two patterns that match a path, the one that sorts
 * first ({@link #compareTo}) is the more specific.
 */
public final class RoutePattern implements Comparable<RoutePattern> {
    /**
     * Group 1 is the inside of braces, group 2 a colon name and group 3 its star. A lone * matches
     * with no group, so its value is matched but never bound.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([^{}/]*)\\}|:([A-Za-z_][A-Za-z0-9_.$#-]*)(\\*?)|\\*");

    private final String text;
    private final int priority;
    private final Pattern path;
    private final List<String> names = new ArrayList<>();
    private final List<String[]> query = new ArrayList<>();
    private int literals;
    private int rest;

    /**
     * @param strict whether {@code {name}} variables must be well formed (URI templates); otherwise a malformed brace
     *               is taken literally
     * @throws IllegalArgumentException when a strict pattern has a malformed variable
     */
    RoutePattern(String text, int priority, boolean strict) {
        this.text = text;
        this.priority = priority;
        // Only the first ? splits the path from the query.
        int q = text.indexOf('?');
        String pathPart = strip(q < 0 ? text : text.substring(0, q));
        if (strict) {
            // The whole text is checked, query included: braces must balance and never nest.
            check(text);
        }
        StringBuilder regex = new StringBuilder();
        Matcher m = VARIABLE.matcher(pathPart);
        int at = 0;
        while (m.find()) {
            literal(regex, pathPart.substring(at, m.start()));
            // Worked example: "/items/{id}" strips to "items/{id}". That gives the quoted "items/"
            // followed by ([^/]+), with 6 literal characters and one name.
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            // {name*}, :name* and a lone * take the rest of the path, slashes included, and each
            // counts towards rest.
            boolean toEnd = m.group(0).equals("*") || "*".equals(m.group(3))
                    || (m.group(1) != null && name.endsWith("*"));
            if (name != null && name.endsWith("*")) {
                name = name.substring(0, name.length() - 1);
            }
            // {} is rejected even when not strict. A lone * leaves name null and is allowed.
            if (name != null && name.isEmpty() && m.group(1) != null) {
                throw new IllegalArgumentException("empty variable in " + text);
            }
            // One entry per regex group, in order, so group i + 1 belongs to names.get(i).
            names.add(name);
            regex.append(toEnd ? "(.*)" : "([^/]+)");
            rest += toEnd ? 1 : 0;
            at = m.end();
        }
        literal(regex, pathPart.substring(at));
        this.path = Pattern.compile(regex.toString());
        // Each query pair becomes {key, variable, fixed value}. key={id} or key=:id binds a
        // variable, key=v must equal v, and a bare key need only be present.
        if (q >= 0) {
            for (String pair : text.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) {
                    continue;
                }
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? null : pair.substring(eq + 1);
                Matcher v = value == null ? null : VARIABLE.matcher(value);
                // key=* is taken as the fixed value "*", not as a variable.
                if (v != null && v.matches() && !value.equals("*")) {
                    query.add(new String[] { key, v.group(1) != null ? v.group(1) : v.group(2), null });
                } else {
                    query.add(new String[] { key, null, value });
                }
            }
        }
    }

    /**
     * Literal text is quoted so that regex characters match themselves. Its length feeds the
     * specificity order.
     */
    private void literal(StringBuilder regex, String literal) {
        if (!literal.isEmpty()) {
            regex.append(Pattern.quote(literal));
            literals += literal.length();
        }
    }

    /**
     * All leading slashes go, so "/a", "//a" and "a" match alike.
     */
    private static String strip(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private static void check(String text) {
        int depth = 0;
        for (char c : text.toCharArray()) {
            // A second { before its } counts as nesting, and a } with no open { is unbalanced.
            if (c == '{' && ++depth > 1 || c == '}' && --depth < 0) {
                throw new IllegalArgumentException("unbalanced braces in " + text);
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("unbalanced braces in " + text);
        }
    }

    /**
     * @return the match of the request's path (from the context root) and query, or null
     */
    public RoutePatternMatch matches(ServletRequest request) {
        HttpServletRequest http = (HttpServletRequest) request;
        // The path is taken from the context root and is still encoded; variables are decoded
        // after matching.
        String path = http.getRequestURI().substring(http.getContextPath().length());
        return matches(http.getQueryString() == null ? path : path + "?" + http.getQueryString());
    }

    /**
     * @param target a path, optionally followed by {@code ?} and a query string
     * @return the match, or null
     */
    public RoutePatternMatch matches(String target) {
        int q = target.indexOf('?');
        // The path must match whole, not just a prefix.
        Matcher m = path.matcher(strip(q < 0 ? target : target.substring(0, q)));
        if (!m.matches()) {
            return null;
        }
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i) != null) {
                // A lone * has a null name and is skipped.
                parameters.add(names.get(i), decode(m.group(i + 1)));
            }
        }
        // The request's query is read only when the pattern has query conditions.
        if (!query.isEmpty()) {
            ImmutableMultiMap.Builder<String, String> given = Immutables.multiMaps().builder();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    // A request key without = has the value "".
                    given.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            for (String[] part : query) {
                String value = given.get(part[0]);
                // A missing key, or a fixed value that differs, fails the whole match.
                if (value == null || (part[2] != null && !part[2].equals(value))) {
                    return null;
                }
                if (part[1] != null) {
                    parameters.add(part[1], value);
                }
            }
        }
        MultiMap<String, String> values = parameters.build();
        return new RoutePatternMatch() {
            @Override
            public MultiMap<String, String> parameters() {
                return values;
            }
        };
    }

    private static String decode(String text) {
        // URLDecoder turns + into a space, so encoding it first keeps a literal plus. A malformed
        // % escape makes URLDecoder throw IllegalArgumentException.
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The more specific pattern sorts first: fewer rest-of-path variables, then more query conditions, then more
     * literal characters, then fewer variables, then the higher priority.
     */
    @Override
    public int compareTo(RoutePattern other) {
        int c = Integer.compare(rest, other.rest);
        if (c == 0) {
            c = Integer.compare(other.query.size(), query.size());
        }
        if (c == 0) {
            c = Integer.compare(other.literals, literals);
        }
        if (c == 0) {
            c = Integer.compare(names.size(), other.names.size());
        }
        return c != 0 ? c : Integer.compare(other.priority, priority);
    }

    @Override
    public boolean equals(Object o) {
        // Patterns with the same regex, query count and text are equal. hashCode uses the regex
        // alone, which equal patterns share.
        return o instanceof RoutePattern && ((RoutePattern) o).path.pattern().equals(path.pattern())
                && ((RoutePattern) o).query.size() == query.size() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return path.pattern().hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
