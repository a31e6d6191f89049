/*
 * Stand-in for the SQL*Plus-style script runner host: the state a script runs in (output, connection,
 * substitution variables, settings, parsed command parameters).
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptRunnerContext {

    /** Predefined SQL*Plus substitution variables */
    public enum SqlplusVariable {
        _PRIVILEGE, _CONNECT_IDENTIFIER
    }

    /** The console the runner reads from */
    public interface ConsoleReader {
        int getWidth();
    }

    /** A TTITLE setting */
    public interface TTitle {
        /** @return the TTITLE command that set it */
        String getCommand();
    }

    /**
     * Parameter sets: the options a command parsed, by set name.
     */
    public class Parameters {
        private final Map<String, HashMap<String, Object>> sets = new HashMap<>();

        public void resetParameters(String set) {
            sets.put(set, new LinkedHashMap<>());
        }

        public boolean parametersContains(String set) {
            return sets.containsKey(set);
        }

        public HashMap<String, Object> getParameters(String set) {
            return sets.computeIfAbsent(set, s -> new LinkedHashMap<>());
        }

        public boolean getParameterAsBoolean(String set, String key) {
            Object v = getParameters(set).get(key);
            return v != null && Boolean.parseBoolean(v.toString());
        }

        public String getParameterAsString(String set, String key) {
            Object v = getParameters(set).get(key);
            return v == null ? null : v.toString();
        }

        public Integer getParameterAsInt(String set, String key) {
            Object v = getParameters(set).get(key);
            return v == null ? null : Integer.valueOf(v.toString().trim());
        }

        /** Writes the set as a two-column table */
        public void printParametersAsTable(String set) {
            StringBuilder sb = new StringBuilder(String.format("%-20s %s%n", "PARAMETER", "VALUE"));
            getParameters(set).forEach((k, v) -> sb.append(String.format("%-20s %s%n", k, v)));
            write(sb.toString());
        }

        /** Writes the set on one line */
        public void printParametersAsRow(String set) {
            write(getParameters(set) + System.lineSeparator());
        }
    }

    private final Parameters parameters = new Parameters();
    private final Map<String, String> map = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private OutputStream out = System.out;
    private Connection connection;
    private TTitle ttitle;
    private IGetPromptedFieldProvider prompter = new IGetPromptedFieldProvider() {
        private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        @Override
        public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hidden) {
            ctx.write(prompt);
            try {
                return in.readLine();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public ScriptRunnerContext() {
    }

    public Parameters getParameterInstance() {
        return parameters;
    }

    public void write(String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeln(String text) {
        write(text + "\n");
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /** The substitution variables; "1", "2"... are the script's arguments */
    public Map<String, String> getMap() {
        return map;
    }

    public IGetPromptedFieldProvider getSubstitutionFieldProvider() {
        return prompter;
    }

    public void setSubstitutionFieldProvider(IGetPromptedFieldProvider prompter) {
        this.prompter = prompter;
    }

    /** The stand-in runs scripts, not an interactive terminal */
    public boolean isCommandLine() {
        return false;
    }

    public ConsoleReader getSQLPlusConsoleReader() {
        return () -> getIntegerProperty("script.runner.setlinesize", 80);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public int getIntegerProperty(String key, int defaultValue) {
        Object v = properties.get(key);
        try {
            return v == null ? defaultValue : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** @return the value of the _PRIVILEGE variable ("" when connected normally) */
    public String getPrivilege(String variable) {
        return map.getOrDefault(variable, "");
    }

    /** @return the value of the _CONNECT_IDENTIFIER variable */
    public String getConnectionID(String variable) {
        return map.get(variable);
    }

    public Connection getCurrentConnection() {
        return connection;
    }

    /**
     * Sets the connection; _CONNECT_IDENTIFIER becomes the part of its URL after '@'.
     */
    public void setCurrentConnection(Connection connection, String url) {
        this.connection = connection;
        map.put(SqlplusVariable._CONNECT_IDENTIFIER.toString(), url == null ? "" : url.substring(url.indexOf('@') + 1));
    }

    public TTitle getTTitle() {
        return ttitle;
    }

    void setTTitle(TTitle ttitle) {
        this.ttitle = ttitle;
    }
}
