/*
 * Base for per-command help configuration. Subclasses supply the help property file names, the
 * command and parameter model, and the alias maps, and this class derives help lookups from them.
 * Alias maps go from short name to full name, so the reverse lookups scan entries by value.
 * Constant names are built by upper-casing and turning hyphens into underscores, then resolved as
 * static fields of the concrete subclass or as keys of the help function.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;

public abstract class AbstractCommandConstants {
    public abstract String getBackupHelpPropertiesFilename();

    public abstract String getHelpPropertiesFilename();

    public abstract String getParameterSetName();

    public abstract String getBaseCommandName();

    public abstract String getBaseCommandShortName();

    public abstract Map<String, Map<String, StandardParameter>> getCommandModel();

    public abstract Map<String, String> getParameterAliases();

    public abstract Map<String, String> getCommandAliases();

    public boolean escapeBackSlashes() {
        return true;
    }

    public boolean loadBaseCommand() {
        return true;
    }

    public boolean showDefaultInHelp() {
        return true;
    }
    // For reverse lookup of short commands for encoding in help

    public String getShortCommand(String command) {
        // Returns every alias whose target equals command, joined by ", ", or an empty string, not
        // null, when none match. Example: aliases {d=describe, desc=describe} give "d, desc" in
        // the map's iteration order.
        return this.getCommandAliases().entrySet().stream().filter(x -> x.getValue().equals(command)).map(x -> x.getKey())
                .collect(Collectors.joining(", "));
    }

    public String getShortParam(String command) {
        return this.getParameterAliases().entrySet().stream().filter(x -> x.getValue().equals(command)).map(x -> x.getKey())
                .collect(Collectors.joining(", "));
    }

    public String getConstantName(String value) {
        String result = value.toUpperCase();
        result = result.replaceAll("-", "_");
        return result;
    }

    /**
     * Reads a static field of the runtime subclass named after the converted constant, so
     * "max-rows" resolves field MAX_ROWS. When no such field exists, it returns the unconverted
     * input wrapped in exclamation marks, "!max-rows!", instead of throwing.
     */
    public String getConstantValue(String ConstantName) throws IllegalArgumentException, IllegalAccessException, SecurityException {
        String value;
        try {
            value = this.getClass().getDeclaredField(getConstantName(ConstantName)).get(null).toString();
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            throw e;
        } catch (NoSuchFieldException e) {
            value = "!" + ConstantName + "!";
        }
        return value;
    }

    public Function<String, String> getHelpMap() {
        return new HelpMessages(this.getHelpPropertiesFilename(), this.getBackupHelpPropertiesFilename(), this.getClass().getClassLoader());
    }

}
