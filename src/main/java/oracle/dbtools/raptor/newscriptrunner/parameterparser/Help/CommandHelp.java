/*
 * Builds coloured help text for a parameter-driven command from an AbstractCommandConstants model.
 * getCommandHelp reads the parsed command and flags from the context's parameter set. It then
 * chooses between a commands list, one command's usage with its parameters, a syntax line, or
 * examples. Highlighted pieces are first wrapped in the !$ and $! markers and the text is wrapped
 * to script.runner.setlinesize (80 when unset); only then are the markers swapped for ANSI yellow
 * and reset codes. Descriptions come from the help function, keyed by constant names such as
 * NAME_P, NAME_US or NAME_EX.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.CommandParserConstants;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.CommandHelpClassException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;

public class CommandHelp {
	/**
	 * Maps a constant-name key to its help text; it is obtained once from the constants at
	 * construction.
	 */
	private final Function<String,String> help;

    private final ScriptRunnerContext _ctx;
    /**
     * Name of the parameter set from which the command and flag values are read.
     */
    private final String _set;

    private final AbstractCommandConstants constants;

    /**
     * Start and end markers for highlighted text; a start marker with no matching end leaves
     * yellow switched on in the output.
     */
    private final String on = "!$";
    private final String yellow = "\u001B[33m";
    private final String off = "$!";
    private final String reset = "\u001B[0m";
    private final String sep = System.lineSeparator();
    private final String spacer = "    ";

    public CommandHelp(ScriptRunnerContext ctx, AbstractCommandConstants constants) {
        _ctx = ctx;
        this.constants = constants;
        help = constants.getHelpMap();

        _set = constants.getParameterSetName();
    }

    /**
     * Creates the constants reflectively through their no-argument constructor. Any reflective
     * failure, including a constructor that throws, is wrapped in a CommandHelpClassException
     * carrying the HELP_ERROR message.
     */
    public CommandHelp(ScriptRunnerContext ctx, Class<? extends AbstractCommandConstants> constantsClass) throws CommandHelpClassException {
        _ctx = ctx;
        try {
            this.constants = constantsClass.getDeclaredConstructor()
                    .newInstance();
            help = constants.getHelpMap();
            _set = constants.getParameterSetName();
        } catch (InstantiationException 
                | IllegalAccessException 
                | IllegalArgumentException 
                | InvocationTargetException 
                |NoSuchMethodException 
                | SecurityException e) {
   
            throw new CommandHelpClassException(ParmResources.getString(ParmResources.HELP_ERROR),e);
        }
    }

    /**
     * Returns the highlighted base command and its short name, followed by a space, optionally
     * preceded by the USAGE header. The short name is left out when it is null.
     */
    private String baseUsage(boolean showUsage) {
        final StringBuilder sb = new StringBuilder();
        if (showUsage)
            sb.append(sep + "  " + ParmResources.getString(ParmResources.USAGE) + sep);
        sb.append("  " + on + constants.getBaseCommandName() + off);
        if (constants.getBaseCommandShortName() != null)
            sb.append("|" + on + constants.getBaseCommandShortName() + off);
        sb.append(" ");
        return sb.toString();
    }

    /**
     * The example text is looked up under the command name plus _EX, so command "export" reads key
     * EXPORT_EX. It is wrapped with a four-space indent.
     */
    private String getCommandExample(final String command) {
        String replace;
        StringBuilder sb = new StringBuilder();
        sb.append("Example(s): " + "\n");
        sb.append(StringWrapper.wrapString(help.apply(constants.getConstantName(command + "_EX")), _ctx.getIntegerProperty("script.runner.setlinesize", 80), "    "));
        sb.append(sep);
        replace = sb.toString();

        replace = replace.replaceAll("\\!\\$", yellow);
        replace = replace.replaceAll("\\" + off, reset);
        return replace;
    }

    public String getCommandHelp() {
        // For the help command itself, -syntax wins over -example. Without either flag, a model
        // holding more than one command yields the commands list, while a single-command model
        // falls back to the base command's usage. For any other command, -help with -syntax or
        // -example returns that view. All remaining cases, including -help alone, fall through to
        // the usage listing below.
        String command = _ctx.getParameterInstance().getParameterAsString(_set, CommandParserConstants.COMMAND);
        StringBuilder sb = new StringBuilder();

        if (command != null) {
            if (CommandParserConstants.HELP.equals(command)) {
                if (_ctx.getParameterInstance().getParameterAsBoolean(_set, CommandParserConstants.SYNTAX)) {
                    // get syntax for command
                    return getCommandSyntax(command);
                } else if (_ctx.getParameterInstance().getParameterAsBoolean(_set, CommandParserConstants.EXAMPLE)) {
                    // The example for the help command is taken from the base command's _EX key.
                    if (command.equals(CommandParserConstants.HELP))
                        command = constants.getBaseCommandName();
                    return getCommandExample(command);
                } else { // get help for command
                    if (constants.getCommandModel().size() > 1)
                        return getCommandsList();
                    else
                        command = constants.getBaseCommandName();
                }
            } else if (_ctx.getParameterInstance().getParameterAsBoolean(_set, CommandParserConstants.HELP)) {
                if (_ctx.getParameterInstance().getParameterAsBoolean(_set, CommandParserConstants.SYNTAX)) {
                    // get syntax for command
                    return getCommandSyntax(command);
                } else if (_ctx.getParameterInstance().getParameterAsBoolean(_set, CommandParserConstants.EXAMPLE)) {
                    return getCommandExample(command);
                }
            } 
        }
        sb.append(getCommandUsage(command));
        String replace;
        Map<String, StandardParameter> params;
        // A LinkedHashMap model keeps its declared parameter order, and any other map is reordered
        // through sortByValue. A command missing from the model leaves params null.
        if (constants.getCommandModel().get(command) != null && constants.getCommandModel().get(command) instanceof LinkedHashMap)
            params = constants.getCommandModel().get(command);
        else
            params = constants.getCommandModel().get(command) == null ? null : sortByValue(constants.getCommandModel().get(command));

        // A command without parameters shows only the usage section.
        if (params == null || params.size() == 0)
            return sb.toString();
        sb.append(spacer + ParmResources.getString(ParmResources.PARAMETERS) + sep);
        for (String param : params.keySet()) {
            StandardParameter sp = params.get(param);
            // Named parameters print as -name with their short aliases after a bar; positional
            // ones print bare.
            if (!sp.isPositional()) {
                sb.append(on + spacer + "-" + param + off);
                if (constants.getShortParam(param) != null)
                    sb.append(" | " + on + "-" + constants.getShortParam(param) + off);
            } else
                sb.append(on + spacer + param + off);

            if (params.get(param).isRequired())
                sb.append(on + " [" + ParmResources.getString(ParmResources.REQUIRED_SYNTAX) + "]" + off);

            if ((constants.showDefaultInHelp()) && (params.get(param).getDefault() != null))
                sb.append(" [" + ParmResources.getString(ParmResources.DEFAULT_SYNTAX) + ":" + params.get(param).getDefault() + "]");

            // Allowed values arrive as a comma list and are shown as alternatives, so "csv,json"
            // becomes {csv|json}. The separator is appended only in the branch without allowed
            // values.
            if (params.get(param).getAllowed() != null)
                sb.append(StringWrapper.wrapString(" {" + params.get(param).getAllowed().replaceAll(",", "|") + "}", _ctx.getIntegerProperty("script.runner.setlinesize", 80), "    ", false));
            else
                sb.append(sep);
            // Each parameter's description uses its name plus _P, so "file-name" reads key
            // FILE_NAME_P.
            sb.append(StringWrapper.wrapString(help.apply(constants.getConstantName(param + "_P")), _ctx.getIntegerProperty("script.runner.setlinesize", 80), "    "));
            sb.append(sep);
        }
        replace = sb.toString();
        // Both patterns are escaped because $ is a regex metacharacter; \\$! matches the end
        // marker literally.
        replace = replace.replaceAll("\\!\\$", yellow);
        replace = replace.replaceAll("\\" + off, reset);
        return replace;
    }

    /**
     * Lists the general usage forms, then every command with its short aliases and wrapped
     * description. A LinkedHashMap model keeps its declared order; any other model is copied into
     * a TreeMap and so listed alphabetically. Any exception while building is logged with its top
     * stack frame, and the NO_HELP message is returned instead.
     */
    private String getCommandsList() {
        Map<String, Map<String, StandardParameter>> sortedMap;
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(baseUsage(true) + ParmResources.getString(ParmResources.COMMAND_SYNTAX) + " {" + ParmResources.getString(ParmResources.PARAMETER_SYNTAX) + "}" + sep);
            sb.append(baseUsage(false) + on + " help" + off + "|" + on + "he " + off + "[" + on + "-" + CommandParserConstants.EXAMPLE + off + "|" + on + "-"
                    + CommandParserConstants.EXAMPLE_S + off + "]" + sep);
            sb.append(baseUsage(false) + on + " help" + off + "|" + on + "he " + off + ParmResources.getString(ParmResources.COMMAND_SYNTAX) + " [" + on + "-" + CommandParserConstants.SYNTAX + off + "|"
                    + on + "-" + CommandParserConstants.SYNTAX_S + off + "] [" + on + "-" + CommandParserConstants.EXAMPLE + off + "|" + on + "-" + CommandParserConstants.EXAMPLE_S + off + "]" + sep);
            sb.append(sep + "  " + ParmResources.format(ParmResources.USAGE_DETAIL, constants.getBaseCommandName()) + sep + sep);
            sb.append("  " + ParmResources.getString(ParmResources.COMMAND) + sep);

            if (constants.getCommandModel() instanceof LinkedHashMap)
                sortedMap = constants.getCommandModel();
            else
                sortedMap = new TreeMap<>(constants.getCommandModel());
            for (String command : sortedMap.keySet()) {
                String short_name = constants.getShortCommand(command);

                sb.append("    " + on + command + off);

                if (short_name != null)
                    sb.append("|" + on + short_name + off);
                sb.append(sep);
                sb.append(StringWrapper.wrapString(help.apply(constants.getConstantName(command)), _ctx.getIntegerProperty("script.runner.setlinesize", 80), spacer));
                sb.append(sep);
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            return (ParmResources.getString(ParmResources.NO_HELP));
        }
        String replace = sb.toString();

        replace = replace.replaceAll("\\!\\$", yellow);
        replace = replace.replaceAll("\\" + off, reset);
        return replace;
    }

    /**
     * Builds a one-line synopsis: named parameters in [-name|-short ...] and positional ones in
     * <name ...>, each with optional {required}, (default:value) and {allowed|values} parts. With
     * no parameters, the generic -syntax and -example options are shown instead. The whole line is
     * wrapped before the markers become colour codes, and a line separator is appended.
     */
    private String getCommandSyntax(final String command) {
                StringBuilder sb = new StringBuilder();
        sb.append("Syntax: " + on + "\n");
        // The start marker opened after "Syntax: " is closed here only when a base name exists;
        // otherwise it is closed after the command.
        if (constants.getBaseCommandName() != null)
            sb.append(constants.getBaseCommandName() + off + "|" + on + constants.getBaseCommandShortName());
        sb.append(" " + command + off);
        try {
            if (constants.getShortCommand(command) != null)
                sb.append("|" + on + constants.getShortCommand(command) + off);
        } catch (Exception e) {
            Logger.getLogger(this.getClass().toString()).log(Level.INFO, this.getClass().toString(), e);
        }
        Map<String, StandardParameter> params = constants.getCommandModel().get(command); 
        // Same ordering rule as in getCommandHelp, but an empty or missing parameter map is left
        // as it is.
        if (constants.getCommandModel().get(command)!=null && constants.getCommandModel().get(command) instanceof LinkedHashMap)
            params = constants.getCommandModel().get(command);
        else if (params!=null && params.size()>0)
            params = sortByValue(constants.getCommandModel().get(command));      
           
        if (params == null || params.size() == 0) {
            sb.append(" " + ParmResources.getString(ParmResources.COMMAND_SYNTAX) + " [" + on + "-" + CommandParserConstants.SYNTAX + off +
                                                              "|" + on + "-" + CommandParserConstants.SYNTAX_S + off + "] [" + 
                                                              on + "-" + CommandParserConstants.EXAMPLE + off +
                                                              "|" + on + "-" + CommandParserConstants.EXAMPLE_S + off + "]" + sep);
        }
        else {
            for (String param : params.keySet()) {
                StandardParameter sp = params.get(param);
                if (!sp.isPositional()) {
                    sb.append(" [" + on + "-" + param + off);
                    if (constants.getShortParam(param) != null)
                        sb.append("|" + on + "-" + constants.getShortParam(param) + off);
                } else
                    sb.append(" <" + on + param + off);

                if (params.get(param).isRequired()) {
                    sb.append(" {" + ParmResources.getString(ParmResources.REQUIRED_SYNTAX) + "}");
                }

                if ((constants.showDefaultInHelp()) && (params.get(param).getDefault() != null))
                    sb.append(" (" + ParmResources.getString(ParmResources.DEFAULT_SYNTAX) + ":" + params.get(param).getDefault() + ")");

                if (params.get(param).getAllowed() != null)
                    sb.append(" {" + params.get(param).getAllowed().replaceAll(",", "|") + "}");
 
                if (!sp.isPositional()) 
                    sb.append("]");
                else
                    sb.append(">");
            }
        }
        String replace = StringWrapper.wrapString(sb.toString(), _ctx.getIntegerProperty("script.runner.setlinesize", 80), spacer);
        replace = replace.replaceAll("\\!\\$", yellow);
        replace = replace.replaceAll("\\" + off, reset);
        return replace + sep;
    }

    /**
     * Writes the USAGE header and the highlighted command with its aliases. A PARAMETER_SYNTAX
     * placeholder follows when the command has parameters, then the command description from its
     * own key.
     */
    private String getCommandUsage(String command) {
        StringBuilder sb = new StringBuilder();
        sb.append(sep + "  " + ParmResources.getString(ParmResources.USAGE) + sep);
        sb.append("  " + on);
        if (constants.getBaseCommandName() != null)
            sb.append(constants.getBaseCommandName() + off + "|" + on + constants.getBaseCommandShortName());
        sb.append(" " + command + off);
        try {
            if (constants.getShortCommand(command) != null)
                sb.append("|" + on + constants.getShortCommand(command) + off);
        } catch (Exception e) {
            Logger.getLogger(this.getClass().toString()).log(Level.INFO, this.getClass().toString(), e);
        }
        if (constants.getCommandModel().get(command) != null && constants.getCommandModel().get(command).size() > 0)
            sb.append(" " + ParmResources.getString(ParmResources.PARAMETER_SYNTAX));
        sb.append(sep);
        sb.append(StringWrapper.wrapString(help.apply(constants.getConstantName(command)), _ctx.getIntegerProperty("script.runner.setlinesize", 80), spacer));
        // Extra usage text under the command name plus _US is added only when the help function
        // returns something other than that key wrapped in exclamation marks, which is taken to
        // mean no entry.
        if (!help.apply(constants.getConstantName(command + "_US")).equals("!" + constants.getConstantName(command + "_US") + "!")) {
            sb.append(sep);
            sb.append(StringWrapper.wrapString(help.apply(constants.getConstantName(command + "_US")), _ctx.getIntegerProperty("script.runner.setlinesize", 80), spacer));
        }
        sb.append(sep);
        String replace = sb.toString();
        replace = replace.replaceAll("\\!\\$", yellow);
        replace = replace.replaceAll("\\" + off, reset);
        return replace;
    }

    /**
     * Reorders entries with the SortMap comparator and returns them in a LinkedHashMap, whose
     * iteration order then follows that sort; the input map is not modified.
     */
    private Map<String, StandardParameter> sortByValue(Map<String, StandardParameter> map) {
        List<Map.Entry<String, StandardParameter>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new SortMap());
        Map<String, StandardParameter> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, StandardParameter> entry : list) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
