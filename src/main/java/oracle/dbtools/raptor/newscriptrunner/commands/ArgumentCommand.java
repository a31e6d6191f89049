/*
 * Handles the `argument`/`arg` script command, which gives a numbered substitution variable a
 * value only when it has none yet. The command text is parsed against the positional model in
 * ArgumentOptions into the context's `argument.parms` parameter set, and the parsed values are
 * then read back from that set. The `default` action stores the given text, while `prompt` asks
 * the context's prompt provider using that text. A help flag prints generated help instead, and
 * parse failures print the error and the parsed parameter table. `getHelp` renders the same help
 * text against a fresh context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.utils.StringUtils;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.CommandParserConstants;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.Help.CommandHelp;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.CommandHelpClassException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.CommandOptionsClassException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ExtraParameterException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidCommandException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.MissingRequiredParameterException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.interfaces.ICommandSyntax;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parser.CommandParser;

public class ArgumentCommand extends CommandListener implements IHelp, ICommandSyntax {

    private final static String NL = "\n";

    private String aliases[] = new String[] { "argument", "arg" };

    public static String DEFAULT = "default";

    private CommandHelp help;

    public ArgumentCommand() {
        super();
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Matches the raw SQL against both aliases; returning false below lets other listeners
        // claim the statement.
        if (startsWithAlias(cmd.getSql(), aliases)) {
            ScriptRunnerContext.Parameters params = ctx.getParameterInstance();
            try {
                // Help is rebuilt from ArgumentOptions on each call, so it is ready if the help
                // flag is set.
                help = new CommandHelp(ctx, ArgumentOptions.class);
                // Fills the `CMD_PARMS` parameter set held by the context; every read below
                // depends on this having run first.
                CommandParser.loadParams(ArgumentOptions.CMD_PARMS, cmd.getSql(), ctx, ArgumentOptions.class, false, true, true);
                
                boolean _help = params.getParameterAsBoolean(ArgumentOptions.CMD_PARMS, CommandParserConstants.HELP);

                // With the help flag set, nothing is stored, even if an action was also given.
                if (_help) {
                    ctx.write(help.getCommandHelp());
                    return true;
                }

                // The context map keys are strings, so the validated integer is turned back into
                // text: `argument 1 default x` targets key "1".
                String argNumber = params.getParameterAsInt(ArgumentOptions.CMD_PARMS, ArgumentOptions.ARG_NUM).toString();
                String command = params.getParameterAsString(ArgumentOptions.CMD_PARMS, ArgumentOptions.ACTION);
                // The value is passed through `StringUtils.unQuote` before it is stored or used as
                // the prompt text.
                String commandString = StringUtils.unQuote(params.getParameterAsString(ArgumentOptions.CMD_PARMS, ArgumentOptions.ACTION_VALUE));
                StringUtils.unQuote(params.getParameterAsString(ArgumentOptions.CMD_PARMS, ArgumentOptions.COMMENT_VALUE));

                // The action is lowercased, so `DEFAULT` and `Prompt` take the same branches as
                // their lowercase forms.
                switch (command.toLowerCase()) {
                case "default":
                    // Only an absent key is filled. If the script was started with `1` already
                    // mapped to "x", then `argument 1 default y` leaves it as "x".
                    if (!ctx.getMap().containsKey(argNumber)) {
                        ctx.getMap().put(argNumber, commandString);
                    }
                    break;

                case "prompt":
                    if (!ctx.getMap().containsKey(argNumber)) {
                        // The action value is used as the prompt text, and whatever the provider
                        // returns is stored as the argument's value.
                        IGetPromptedFieldProvider provider = ctx.getSubstitutionFieldProvider();
                        String prompterResult = provider.getPromptedField(ctx, commandString, false);
                        ctx.getMap().put(argNumber, prompterResult);
                    }
                    break;

                default:
                    ctx.writeln("some error here"+NL+this.getHelp());
                }

            } catch ( ParameterFailedValidationException | CommandOptionsClassException | InvalidCommandException
                    | CommandHelpClassException | MissingRequiredParameterException | ConnectionNotValidException | ExtraParameterException e) {
                // The parse error is reported, followed by the failure message and the parameter
                // table, but the statement still counts as handled.
                ctx.write(e.getLocalizedMessage()+NL);
                ctx.write(Messages.getString("FAILED_REQUEST"));
                params.printParametersAsTable(ArgumentOptions.CMD_PARMS);
            }
            return true;
        } else {
            return false;
        }
    } // handleEvent

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public String getCommand() {
        return ArgumentOptions.BASE_COMMAND;
    }

    @Override
    public String getCommandLongName() {
        return ArgumentOptions.ARGUMENT;
    }

    @Override
    public Map<String, Map<String, StandardParameter>> getCommandModel() {
        return ArgumentOptions.commandModel;
    }

    @Override
    public String getCommandShortName() {
        return ArgumentOptions.ARGUMENT_S;
    }

    @Override
    public String getHelp() {

        try {
            // A throwaway context is used, so building help never changes the running script's
            // parameters or substitution map.
            ScriptRunnerContext theCtx = new ScriptRunnerContext();
            help = new CommandHelp(theCtx, ArgumentOptions.class);
            // Parsing `argument help` fills the parameter set the help renderer reads.
            CommandParser.loadParams(ArgumentOptions.CMD_PARMS, "argument help", theCtx,ArgumentOptions.class);
            return help.getCommandHelp();        
        } catch (CommandHelpClassException | CommandOptionsClassException | InvalidCommandException | ParameterFailedValidationException | MissingRequiredParameterException | ConnectionNotValidException | ExtraParameterException e) {
            // Falls back to a fixed message when the help cannot be generated.
            return Messages.getString("HELP_ERROR");
        }
    }

    @Override
    public boolean isSqlPlus() {
        // Returning false puts this command in Help's highlight set, so its topic name is passed
        // through `highlightBold`.
        return false;
    }

}
