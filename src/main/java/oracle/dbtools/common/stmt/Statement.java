package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A SQL statement with named parameters written {@code :name}. The JDBC text
 * has a {@code ?} for each occurrence of a parameter; string literals, quoted
 * identifiers and comments are left alone.
 */
public final class Statement {
    private final String text;
    private final Map<String, Parameter> parameters;
    private final String jdbcText;
    private final List<String> binds;

    private Statement(String text, Map<String, Parameter> parameters) {
        this.text = text;
        // Copied, so later changes to the builder never reach this statement; keys are upper case.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        List<String> found = new ArrayList<>();
        // Parsed once here; jdbcText and binds do not change afterwards.
        this.jdbcText = parse(text, found);
        this.binds = Collections.unmodifiableList(found);
    }

    /**
     * @return the statement as written, with its {@code :name} parameters
     */
    public String text() {
        return text;
    }

    /**
     * @return true when the statement has a {@code :name} parameter of the
     *         name, in any case
     */
    public boolean usesParameter(String name) {
        // binds holds upper-case names, so the name is upper-cased to match; a null name throws.
        return binds.contains(name.toUpperCase(Locale.ROOT));
    }

    /**
     * @return the text for JDBC, with a {@code ?} for each parameter
     */
    public String jdbcText() {
        return jdbcText;
    }

    /**
     * @return the parameter name of each {@code ?}, upper case, in order
     */
    public List<String> binds() {
        return binds;
    }

    /**
     * @return the declared parameter of the name, in any case, or null
     */
    public Parameter parameter(String name) {
        // The builder stores declared names upper case.
        return parameters.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * @return a builder that starts from this statement
     */
    public Builder modify() {
        Builder builder = new Builder();
        // Text and declarations are copied; changes made through the new builder leave this
        // statement as it is.
        builder.text.append(text);
        builder.parameters.putAll(parameters);
        return builder;
    }

    @Override
    public String toString() {
        return text;
    }

    private static String parse(String text, List<String> binds) {
        StringBuilder jdbc = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = i + 1;
            // A quoted span runs to the next same quote, and an unterminated one to the end. A
            // doubled quote closes one span and opens the next, so 'it''s' stays literal.
            if (c == '\'' || c == '"') {
                end = text.indexOf(c, i + 1);
                end = end < 0 ? text.length() : end + 1;
            } else if (c == '-' && text.startsWith("--", i)) {
                // The line comment stops before the newline, which is then copied as ordinary
                // text.
                end = text.indexOf('\n', i);
                end = end < 0 ? text.length() : end;
            } else if (c == '/' && text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2);
                end = end < 0 ? text.length() : end + 2;
            } else if (c == ':' && i + 1 < text.length() && Character.isJavaIdentifierStart(text.charAt(i + 1))
                    && (i == 0 || text.charAt(i - 1) != ':')) {
                // A ':' starts a parameter only before an identifier start and not after another
                // ':', so ":=" and "::" stay text. The name runs over identifier characters, '$'
                // and '#': ":p_id#2" binds P_ID#2.
                while (end < text.length() && (Character.isJavaIdentifierPart(text.charAt(end)) || text.charAt(end) == '$'
                        || text.charAt(end) == '#')) {
                    end++;
                }
                // Each occurrence adds an entry, so a name used twice gives two '?' and two binds,
                // in text order.
                binds.add(text.substring(i + 1, end).toUpperCase(Locale.ROOT));
                jdbc.append('?');
                i = end;
                continue;
            }
            jdbc.append(text, i, end);
            i = end;
        }
        return jdbc.toString();
    }

    /**
     * A declared parameter: its name, Java type and access.
     */
    public static final class Parameter {
        private final String name;
        private final Class<?> type;
        private final ParameterAccess access;

        Parameter(String name, Class<?> type, ParameterAccess access) {
            this.name = name;
            this.type = type;
            this.access = access;
        }

        public String name() {
            return name;
        }

        public Class<?> type() {
            return type;
        }

        public ParameterAccess access() {
            return access;
        }
    }

    /**
     * Builds a {@link Statement}.
     */
    public static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private final Map<String, Parameter> parameters = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * Replaces the text.
         */
        public Builder content(String content) {
            // Drops any text so far, including what modify() copied.
            text.setLength(0);
            text.append(content);
            return this;
        }

        public Builder append(String more) {
            text.append(more);
            return this;
        }

        public Builder prepend(String more) {
            text.insert(0, more);
            return this;
        }

        public Builder parameter(String name) {
            // Undeclared Java type is Object, which binds a null as VARCHAR.
            return parameter(name, Object.class);
        }

        public Builder parameter(String name, Class<?> type) {
            // The access defaults to IN.
            return parameter(name, type, ParameterAccess.IN);
        }

        public Builder parameter(String name, Class<?> type, ParameterAccess access) {
            // Keyed upper case, so declaring a name again in any case replaces the earlier
            // declaration; the name itself is kept as given.
            parameters.put(name.toUpperCase(Locale.ROOT), new Parameter(name, type, access));
            return this;
        }

        public Statement build() {
            return new Statement(text.toString(), parameters);
        }
    }
}
