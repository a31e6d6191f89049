/*
 * Declares the grammar of the `argument` command: an integer argument number, an action limited to
 * `default` or `prompt`, the action's value, then an optional `comment` keyword with its text. The
 * parameter map is registered under `argument` in `commandModel`. CommandParser and CommandHelp
 * read this class to parse the command and render its help, and they store results under the
 * `argument.parms` set name.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.Help.AbstractCommandConstants;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.IntegerValidator;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.StringValidator;

public class ArgumentOptions extends AbstractCommandConstants {

	/**
	 * Name of the parameter set in which parsed values are stored and from which ArgumentCommand
	 * reads them.
	 */
	final static public String         CMD_PARMS   = "argument.parms";
	final static public String         BASE_COMMAND   = "argument";
	final static public String         BASE_COMMAND_S   = "arg";

	final static public String ARGUMENT     = "argument";
	final static public String ARGUMENT_S   = "arg";
	/**
	 * Maps the short form `arg` to the full command name.
	 */
	final static public Map<String, String> commandAliases = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(ARGUMENT_S,ARGUMENT);
		}
	};	

	final static public String ARG_NUM   = "arg_num";
	final static public String ACTION  = "action";
	final static public String ACTION_VALUE  = "action_value";
	final static public String COMMENT   = "comment";
	final static public String COMMENT_VALUE  = "comment_value";

	/**
	 * Required, non-null and validated as an integer, so ArgumentCommand can read it with
	 * `getParameterAsInt`.
	 */
	public static final StandardParameter ARG_NUM_P           = StandardParameter.withValidator(IntegerValidator.class).isPositional().singleValue(true).allowNull(false).isRequired(true).build();
	/**
	 * Only `default` or `prompt` are accepted as the action.
	 */
	public static final StandardParameter ACTION_P            = StandardParameter.withValidator(StringValidator.class).isPositional().singleValue(true).allowNull(false).allowedValues("default,prompt").isRequired(true).build();
	/**
	 * Required. It is the only parameter given `paramCase` PERSIST, and it carries the default
	 * value or the prompt text.
	 */
	public static final StandardParameter ACTION_VALUE_P      = StandardParameter.withValidator(StringValidator.class).isPositional().singleValue(true).allowNull(false).isRequired(true).paramCase(StandardParameter.CASE.PERSIST).build();
	/**
	 * Not required. Its only allowed value is `comment`, so it acts as a keyword, as in `argument
	 * 1 default x comment 'first'`.
	 */
	public static final StandardParameter COMMENT_P           = StandardParameter.withValidator(StringValidator.class).isPositional().singleValue(true).allowNull(false).allowedValues("comment").build();
	/**
	 * Neither required nor marked non-null, so the comment text may be left out.
	 */
	public static final StandardParameter COMMENT_VALUE_P     = StandardParameter.withValidator(StringValidator.class).isPositional().singleValue(true).build();

	
	static public final Map<String,Map<String,StandardParameter>> commandModel = 
			new HashMap<String,Map<String,StandardParameter>>(){

		private static final long serialVersionUID = 1L;

		{
			// LinkedHashMap keeps the positional parameters in the order they are put below, from
			// argument number through comment text.
			HashMap<String,StandardParameter> argParms = new LinkedHashMap<>();
			
			argParms.put(ARG_NUM,ARG_NUM_P);
			argParms.put(ACTION,ACTION_P);
			argParms.put(ACTION_VALUE,ACTION_VALUE_P);
			argParms.put(COMMENT,COMMENT_P);
			argParms.put(COMMENT_VALUE,COMMENT_VALUE_P);
			put(ARGUMENT,argParms);
			
		}
	};

	@Override
	public String getBaseCommandName() {
		return BASE_COMMAND;
	}
	@Override
	public String getBaseCommandShortName() {
		return BASE_COMMAND_S;
	}
	@Override
	public Map<String, String> getCommandAliases() {
		return commandAliases;
	}
	@Override
	public Map<String, Map<String, StandardParameter>> getCommandModel() {
		return commandModel;
	}

	@Override
	public String getHelpPropertiesFilename() {
		// Resource bundle name from which CommandHelp loads this command's help text.
		return "oracle.dbtools.raptor.newscriptrunner.commands.help.ArgumentHelp";
	}

	@Override
	public String getParameterSetName() {
		return CMD_PARMS;
	}

	@Override
	public Map<String, String> getParameterAliases() {
		// A new empty map is returned each time, meaning the command defines no parameter aliases.
		return new HashMap<String,String>();
	}

	@Override
	public String getBackupHelpPropertiesFilename() {
		// Null means there is no second help resource to fall back on.
		return null;
	}	

}
