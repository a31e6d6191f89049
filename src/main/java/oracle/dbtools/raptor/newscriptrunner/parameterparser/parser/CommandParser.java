/*
 * Parses a command-line string into a named parameter set that the script runner context holds.
 * The main loadParams tokenizes the string and makes a first pass that resolves command words
 * through aliases, skips over option values and collects unknown words. It then either records
 * help flags and stops, or makes a second pass that validates each option. After that it gives
 * leftover words to positional parameters, fills in defaults and enforces required parameters.
 * Each value goes through validateCommandParameter, which creates the parameter's validator class
 * by reflection and applies case and boolean rules. The overloads that take a constants class
 * create it first, and the deprecated overloads check options against a registry of validators by
 * name.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.parser;

import static oracle.dbtools.raptor.newscriptrunner.parameterparser.CommandParserConstants.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.Help.AbstractCommandConstants;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.CommandOptionsClassException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ExtraParameterException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidCommandException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.MissingRequiredParameterException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter.CASE;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.AbstractValidatorService;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.ValidatorRegistry;

public class CommandParser {
    /**
     * Returns false when the trimmed value starts and ends with the same quote character, so
     * validateCommandParameter keeps the case of quoted values: "\"MyTab\"" stays as typed, while
     * MyTab may be folded to upper or lower case.
     */
    private static boolean adjustCase(String value) {
        // no case modification if string is enclosed in quotes/squotes
        if (value.trim().startsWith("\"") && value.trim().endsWith("\"")) {
            return false;
        } else if (value.trim().startsWith("'") && value.trim().endsWith("'")) {
            return false;
        } else {
            return true;
        }

    }
    /**
     * The short help form becomes HELP before the alias lookup, so an alias keyed by HELP_S is
     * never used; a word with no alias comes back unchanged, and the caller has already lowercased
     * it.
     */
    public static String expandCommand(String command, Map<String, String> aliases) {

        // Special case of online help command - expand the short form to 'help'
        if ( command.equals(HELP_S) ) {
            command = HELP;
        }

        if ( aliases.containsKey( command ) ) {
            return aliases.get( command );
        }

        return command;
    }

    /**
     * Each stripped dash also lowercases the rest, so "--Name" and "-NAME" both become "name",
     * while a token with no leading dash keeps its case; "ex" and "sy" are matched before the
     * aliases, so an alias with those keys is never reached.
     */
    public static String expandParameter(String parm, Map<String, String> aliases) {
        // drop leading dashes
        while (parm.startsWith("-")) {
            parm = parm.substring( 1 ).toLowerCase();
        }

        // Special cases of short example and syntax directives
        if (parm.equals("ex")) return "example";
        if (parm.equals("sy")) return "syntax";

        if ( aliases.containsKey( parm ) ) {
            return aliases.get( parm );
        }

        return parm;
    }

    /**
     * Always resets the parameter set before parsing.
     */
    public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx,
            AbstractCommandConstants constants, boolean populateBaseCommand, boolean escapeBackSlashes)
            throws InvalidCommandException, ParameterFailedValidationException,
            MissingRequiredParameterException, ConnectionNotValidException, ExtraParameterException {
        loadParams(setName, parmString, ctx, constants, populateBaseCommand, escapeBackSlashes, true);
    }

    /**
     * Writes the parse result into the parameter map for setName. When populateBaseCommand is
     * true, the first token is the base command and scanning starts at index 1. escapeBackSlashes
     * is passed on to the tokenizer. When resetParameters is false and the set already exists,
     * earlier option values are kept. Throws as soon as a command, parameter, value, required
     * parameter or leftover word fails the rules below.
     */
    public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx,
            AbstractCommandConstants constants, boolean populateBaseCommand, boolean escapeBackSlashes,
            boolean resetParameters)
            throws InvalidCommandException, ParameterFailedValidationException,
            MissingRequiredParameterException, ConnectionNotValidException, ExtraParameterException {
        // Raw words that are not known commands, kept in their typed case; later they become the
        // values of positional parameters, and any word left after that causes EXTRA_PARM.
        LinkedList<String> invalidCommands = new LinkedList<String>();
        // When the set is kept, only the command, base command and help, syntax and example keys
        // are cleared, so earlier option values survive; giving one of them again in this string
        // then fails with DUP_PARM at the duplicate check.
        if (resetParameters) {
            ctx.getParameterInstance().resetParameters( setName );
        } else if (!ctx.getParameterInstance().parametersContains(setName)) {
            ctx.getParameterInstance().resetParameters( setName );
        } else {
            ctx.getParameterInstance().getParameters( setName ).remove( COMMAND );
            ctx.getParameterInstance().getParameters( setName ).remove( BASE_COMMAND );
            ctx.getParameterInstance().getParameters( setName ).remove( HELP );
            ctx.getParameterInstance().getParameters( setName ).remove( SYNTAX );
            ctx.getParameterInstance().getParameters( setName ).remove( EXAMPLE );
        }
        HashMap<String, Object> params = ctx.getParameterInstance().getParameters( setName );
        List<String> rawArgs = ArgumentTokenizer.tokenize(parmString, false, escapeBackSlashes);

        String[] args = rawArgs.toArray(new String[0]);

        // Special case of single command, just return help for that command
        if ( args.length == 1 && (  populateBaseCommand || !(constants.getCommandModel().containsKey( args[0] ) || constants.getCommandAliases().containsKey( args[0] ))   ) ) {
            // Reached for a single token: with populateBaseCommand true it is the base command
            // alone (for example just the command name), and the result is help for it; otherwise
            // the token is treated as a help request unless it names a known command or command
            // alias.
            params.put( HELP, "true" );
            params.put( COMMAND, HELP );
            if (populateBaseCommand)
                params.put( BASE_COMMAND, args[0]);
            else
                params.put( BASE_COMMAND, NO_BASE_COMMAND_NAME );
            return;
        }

        // Here the base command is stored lowercased, unlike the single-token branch above, which
        // stores it as typed.
        if (populateBaseCommand) {
            params.put( BASE_COMMAND, args[0].toLowerCase() );
        } else {
            params.put(BASE_COMMAND, NO_BASE_COMMAND_NAME);
        }

        // First pass: it only decides which tokens are command words and steps over option values
        // so that they are not read as commands; option values are validated in the second pass.
        // With no tokens and populateBaseCommand false, the loop does nothing and the help branch
        // after it is taken.
        for (int i = populateBaseCommand ? 1 : 0; i < args.length; i++) {
            if (!args[i].startsWith( "-" )) {
                
                // A HELP word sets the HELP flag here and also goes through validateCommand, which
                // always accepts HELP.
                String command=args[i].toLowerCase();
                command = expandCommand(command, constants.getCommandAliases());
                if (command.equalsIgnoreCase(HELP)) {
                    params.put(HELP, "true");
                }
                try {
                    // Words that fail validation are caught and kept in their raw form in
                    // invalidCommands, and are not reported yet, because they may be positional
                    // values.
                    validateCommand( params.get(BASE_COMMAND).toString(), command, new ArrayList<String>( constants.getCommandModel().keySet() ) );
                    // If "help" is set and a new command is added, just set the command
                    if ( params.get(COMMAND)  != null ) {
                        // Combining rule: a command after HELP replaces it while the HELP flag
                        // stays "true", so "help foo" gives COMMAND foo with help set; HELP after
                        // a command leaves COMMAND alone; two real commands join with commas, for
                        // example "a b" gives "a,b".
                        if ( params.get(COMMAND).equals( HELP ) ) {
                            params.put( COMMAND, command );
                        } else if ( command.equals(HELP) ) {
                            // do nothing
                        } else {
                            params.put( COMMAND, params.get(COMMAND) + "," + command );
                        }
                    } else {
                        params.put(COMMAND, command);
                    }
                } catch (Exception e) {
                    invalidCommands.add( args[i] );
                }
            } else {
                // Only an option followed by a non-dash token needs handling here, to decide
                // whether that token is its value; an option that is last or followed by another
                // option takes no value.
                if (args.length > i + 1 && !args[i + 1].startsWith( "-" )) {
                    String arg= expandParameter(args[i], constants.getParameterAliases());
                    String value=args[i + 1].toLowerCase();
                    // An option that comes before any command word fails with UNKNOWN_COMMAND.
                    if (params.get(COMMAND) == null || params.get(COMMAND).equals("") ) {
                        throw new InvalidCommandException( ParmResources.getString( "UNKNOWN_COMMAND" ) );
                    }
                    StandardParameter parm = null;
                    try {
                        // Any exception in this lookup, such as a null model entry for the current
                        // command, leaves parm null, and the check below then reports
                        // UNKNOWN_PARAM.
                        parm = constants.getCommandModel().get( params.get(COMMAND) ).get(arg);
                    } catch (Exception e) {}
                    if (parm == null) {
                        throw new ParameterFailedValidationException( ParmResources.format( "UNKNOWN_PARAM", arg ) );
                    }
                    // A boolean option takes the next token only if it is literally true or false
                    // (compared after lowercasing, so "TRUE" counts); in "-quiet foo", foo is left
                    // to be read as a command word. A non-boolean option always takes the next
                    // token.
                    if (parm.isBoolean()) {
                        if (value.equals( "true") || value.equals("false") ) {
                            i++; // its a boolean parameter consume the value
                        }
                    } else {
                        i++; // non-boolean parameter, consume the value
                    }
 
                    
                }
            }
         
        } // end first pass
        // With no command and no stray words, the whole input becomes a plain help request.
        if ((params.get(COMMAND) == null || params.get(COMMAND).equals("") ) && invalidCommands.size()==0) {
            params.put( HELP, "true" );
            params.put( COMMAND, HELP);
            return;
        }
        
        // For help, just record syntax and/or example flags and bail out
        if ( (params.get( COMMAND ) != null && params.get( COMMAND ).equals(HELP) ) ) {
            // Help path: scans from index 1 and records only the syntax and example flags; other
            // options are ignored and no validation is done.
            for ( int i=1; i<args.length; i++ ) {
                if ( args[i].startsWith("-") ) {
                    String parameter = expandParameter(args[i], constants.getParameterAliases());
                    if ( parameter.equals( "syntax" )) {
                        params.put(parameter, "true");
                    } else if ( parameter.equals( "example" )) {
                        params.put(parameter, "true");
                    } 
                }
            }
            return;

        }

        // Reached with a command, or with no command but some unknown words; a command that has no
        // model entry, including a missing command, raises UNKNOWN_COMMAND.
        Map<String, StandardParameter> commandParameters = constants.getCommandModel().get(params.get(COMMAND));
        if (commandParameters == null)  {
            throw new InvalidCommandException( ParmResources.getString( "UNKNOWN_COMMAND"  ) );
        }

        // Now actually grab all the parameters and process them
        ArrayList<String> used_parms = new ArrayList<String>();
        // Second pass, over option tokens only, since the command words were handled in the first
        // pass.
        for (int i=1; i<args.length; i++) {
            if ( args[i].startsWith("-") ) {
                String parameter = expandParameter(args[i], constants.getParameterAliases());
                if ( parameter.equals( "syntax" )) {
                    params.put(parameter, "true");
                } else if ( parameter.equals( "example" )) {
                    params.put(parameter, "true");

                } else {
                    // The value stays null when the option is last, is followed by another option,
                    // or is a boolean whose next token is not true/false; validateCommandParameter
                    // then applies the boolean toggle or the default.
                    String value=null;

                    if (args.length > i + 1 && !args[i + 1].startsWith( "-" )) {
                        String arg= expandParameter(args[i], constants.getParameterAliases());
                        String argValue=args[i + 1].toLowerCase();
                        StandardParameter parm = constants.getCommandModel().get(params.get( COMMAND )).get(arg);
                        // For a boolean option the next token is always skipped here, but it
                        // becomes the value only when it is true or false; a non-boolean option
                        // takes the next token as typed, with no lowercasing.
                        if (parm.isBoolean()) {
                            if (argValue.equals( "true") || argValue.equals("false") ) {
                                value=argValue;
                            }
                            i++; // its a boolean parameter consume the value
                        } else {
                            if (args[i+1].startsWith( "-" )) {
                                value=null;
                            } else {
                                i++; // for non-boolean parameters consume the value
                                value=args[i];      
                            }

                        }
                    }

                    // The lookup uses the expanded name, and the returned key is that name, so an
                    // alias and its full name count as the same parameter in the duplicate check.
                    Pair<String, String> cleanParm = validateCommandParameter( parameter, value, commandParameters, ctx );
                    // A key that is already present means the option was repeated, or it was kept
                    // from an earlier parse when resetParameters is false.
                    if (params.containsKey( cleanParm.getKey() )) {
                        throw new ParameterFailedValidationException( ParmResources.format( "DUP_PARM", parameter ) );
                    }
                    params.put( cleanParm.getKey(), cleanParm.getValue() );
                    used_parms.add( cleanParm.getKey()  );
                }
            }
        }
        // Goes over every parameter of the command in the map's key order. Positional parameters
        // take leftover words, the others get their defaults if not given, and then required
        // parameters are checked, so the key order decides which positional parameter gets which
        // word.
        if (commandParameters != null) {
            for (String s : commandParameters.keySet()) {
                if (commandParameters.get( s ).isPositional()) {
                    if (invalidCommands.size()>0) {
                        Pair<String, String> cleanParm = null;
                        // A single-value positional parameter takes the first leftover word (pop
                        // removes the head); a multi-value one joins all remaining words with
                        // spaces and empties the list, so leftovers [a, B] give "a B".
                        if (commandParameters.get( s ).singleValue()) {
                            cleanParm = validateCommandParameter( s, invalidCommands.pop(), commandParameters, ctx );
                        } else {
                            String iCommand = "";
                            for (String comm:invalidCommands) {
                                iCommand = iCommand.isEmpty() ? comm : iCommand + " " + comm;
                            }
                            invalidCommands.clear();
                            cleanParm = validateCommandParameter( s, iCommand, commandParameters, ctx );

                        }
                        params.put( cleanParm.getKey(), cleanParm.getValue() );
                        used_parms.add( cleanParm.getKey()  );                     
                    }
                
                } else {
                    // A default is used only for a parameter that was not given, and it goes
                    // through the same validator as user input.
                    if (commandParameters.get( s ).getDefault() != null) {
                        if (!used_parms.contains( s )) {
                            Pair<String, String> cleanParm = validateCommandParameter( s, commandParameters.get(s).getDefault(), commandParameters, ctx );
                            params.put( cleanParm.getKey(), cleanParm.getValue() );
                            used_parms.add( cleanParm.getKey()  );                    

                        }
                    }
                }
                // A required parameter that is still missing raises REQUIRED_PARM_MISSING unless
                // the set's HELP flag is true, so "help cmd" does not demand that cmd's required
                // parameters be given.
                if (commandParameters.get(s).isRequired()) {
                    if (!used_parms.contains(s)) {
                        boolean ignore = ctx.getParameterInstance().getParameterAsBoolean(setName, HELP);
                        if (!ignore) {
                            throw new MissingRequiredParameterException(ParmResources.format("REQUIRED_PARM_MISSING", s));
                        }

                    }
                }
            }
            // Any word not taken by a positional parameter is reported, naming the first one that
            // is left.
            if (invalidCommands.size()>0) {
                throw new ExtraParameterException( ParmResources.format( "EXTRA_PARM", invalidCommands.get(0) ) );            }
        }

        // Dump parameters if DEBUG is enabled
        if ( ctx.getParameterInstance().getParameterAsBoolean(setName,DEBUG) ) {
            // Prints the parsed set as a row and flushes the context output so that the row
            // appears at once; a failure to flush is ignored.
            ctx.getParameterInstance().printParametersAsRow( setName );
            try {
				ctx.getOutputStream().flush();
			} catch (IOException e) {
				// ignore flush failures
			}
        }
    }

    /**
     * Calls the deprecated form with escapeBackSlashes set to true.
     */
    @Deprecated
    public static void loadParams( String setName,String parmString, ScriptRunnerContext ctx, ArrayList<String> commands, HashMap<String, String> options) throws InvalidCommandException, InvalidParameterException, ParameterFailedValidationException, ConnectionNotValidException {
        loadParams(setName, parmString, ctx, commands, options, true);
    }

    /**
     * Older flat scheme: commands is the list of allowed command names, and options maps each
     * option name to a validator name in ValidatorRegistry. It always resets the set and takes
     * args[0] as the base command. An unknown command throws at once, and commands are merged by
     * storeCommand. No aliases, defaults, positional or required parameters are handled.
     */
    @Deprecated
    public static void loadParams( String setName, String parmString, ScriptRunnerContext ctx, ArrayList<String> commands, HashMap<String, String> options,
                                   boolean escapeBackSlashes) throws InvalidCommandException,
                                                       InvalidParameterException,
                                                       ParameterFailedValidationException,
                                                       ConnectionNotValidException {
        ctx.getParameterInstance().resetParameters( setName );
        HashMap<String, Object> params = ctx.getParameterInstance().getParameters( setName );
        List<String> rawArgs = ArgumentTokenizer.tokenize(parmString, false, escapeBackSlashes);

        String[] args = rawArgs.toArray(new String[0]);
        params.put( BASE_COMMAND, args[0] );
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith( "-" )) {
                validateCommand( params.get(BASE_COMMAND).toString(), args[i], commands );
                storeCommand( args[i],  params);
            } else {
                // Store next arg not starting with "-" as option value
                if (args.length > i + 1) {
                    // The option name drops one leading dash and is lowercased; the value is the
                    // next token as typed, or null when that token starts with a dash.
                    String o= args[i].substring( 1 ).toLowerCase();
                    String value=args[i+1].startsWith( "-" ) ? null : args[++i];
                    validateOption(o, value, options);
                    params.put( o, value );
                } else {
                    String o= args[i].substring( 1 ).toLowerCase();
                    validateOption(o, null, options);
                    params.put( o, null );
                }
            }
        }
        if (ctx.getParameterInstance().getParameterAsBoolean( setName, DEBUG ) ) {
            ctx.getParameterInstance().printParametersAsRow( setName );
        }
    }

    /**
     * Uses true for populateBaseCommand, escapeBackSlashes and resetParameters.
     */
    public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx, Class<? extends AbstractCommandConstants> constantsClass)
            throws CommandOptionsClassException, InvalidCommandException,
            ParameterFailedValidationException, MissingRequiredParameterException,
            ConnectionNotValidException, ExtraParameterException {
        loadParams(setName, parmString, ctx, constantsClass, true, true, true);
    }

    public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx, 
            Class<? extends AbstractCommandConstants> constantsClass,
            boolean populateBaseCommand, boolean escapeBackSlashes)
            throws CommandOptionsClassException, InvalidCommandException,
            ParameterFailedValidationException, MissingRequiredParameterException,
            ConnectionNotValidException, ExtraParameterException {
        loadParams(setName, parmString, ctx, constantsClass, populateBaseCommand, escapeBackSlashes, true);
    }

    /**
     * Creates the constants class through its no-argument constructor; any reflection failure is
     * wrapped in CommandOptionsClassException with the OPTIONS_ERROR message.
     */
    public static void loadParams(String setName, String parmString, ScriptRunnerContext ctx, 
            Class<? extends AbstractCommandConstants> constantsClass,
            boolean populateBaseCommand, boolean escapeBackSlashes, boolean resetParameters)
            throws CommandOptionsClassException, InvalidCommandException, ParameterFailedValidationException, MissingRequiredParameterException, ConnectionNotValidException, ExtraParameterException {
        AbstractCommandConstants constants;
        try {
            constants = constantsClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new CommandOptionsClassException( ParmResources.getString( "OPTIONS_ERROR"  ), e );
        }
        loadParams(setName, parmString, ctx, constants, populateBaseCommand, escapeBackSlashes, resetParameters);
    }

    
    /**
     * The command logic is a little tricky - we want to do the following:
     * - grab the last command parsed
     * - if the last command was not help and the new command was, override this with help
     * - if the last command was help and the new command was not, add the new command to the help list
     */
    private static void storeCommand(String newCommand, HashMap<String, Object> params) {
        // In this scheme HELP holds command names, not "true": "help a b" gives COMMAND help and
        // HELP "a,b", while "a help" gives HELP "a" and COMMAND help.
        String oldCommand = (String) params.get( COMMAND );
        boolean newIsHelp = newCommand.equals( HELP );
        boolean oldIsHelp = oldCommand != null && oldCommand.equals( HELP );
        String helpCommand=(String) params.get( HELP );
        boolean oldIsEmpty=(oldCommand==null || oldCommand.equals( ""));

        if (oldIsEmpty) {
            params.put( COMMAND, newCommand.toLowerCase() );
        } else if (oldIsHelp && !newIsHelp) { 
            if (helpCommand == null || helpCommand.equals( ""))
                // save new command as a help command
                params.put( HELP, newCommand.toLowerCase() );
            else
                params.put( HELP, helpCommand+","+newCommand.toLowerCase() );
        } else if (!oldIsHelp && newIsHelp) {
            // save old command as a help commad, and set new command to help
            params.put( HELP, oldCommand.toLowerCase() );
            params.put( COMMAND, newCommand.toLowerCase() );
        } else if (!oldIsHelp && !newIsHelp) { 
            if (oldCommand == null || oldCommand.equals( ""))
                params.put( COMMAND, newCommand.toLowerCase() );
            else
                params.put( COMMAND, oldCommand+","+newCommand.toLowerCase() );
        } else {
            // oldIsHelp && newIsHelp-  just overwrite the old command with the new command
            params.put( COMMAND, newCommand.toLowerCase() );
        }        
    }
    
    /**
     * Accepts HELP and any listed command; any other word throws InvalidCommandException with
     * BAD_COMMAND naming the base command, or BAD_COMMAND_SHORT without one.
     */
    private static void validateCommand(String baseCommand, String command, ArrayList<String> commands ) throws InvalidCommandException {
        if (!commands.contains( command ) && ! command.equals(HELP) ) {
            if (baseCommand != null && baseCommand != "") {
                throw new InvalidCommandException( ParmResources.format( "BAD_COMMAND", command, baseCommand ) );
            } else {
                throw new InvalidCommandException( ParmResources.format( "BAD_COMMAND_SHORT", command ) );                
            }
        }
    }
    
    /**
     * Steps run in this order: check that the name is known, create the validator with its public
     * no-argument constructor, fold the case, settle a missing value, check required, then
     * validate. Returns the name together with the final value.
     */
    private static Pair<String,String> validateCommandParameter(String parameter, String value, Map<String, StandardParameter> parameterList, ScriptRunnerContext ctx) throws ParameterFailedValidationException, ConnectionNotValidException {
        AbstractValidatorService<?> validator;
        if (!parameterList.containsKey( parameter )) {
            throw new ParameterFailedValidationException( ParmResources.format( "UNKNOWN_PARAM", parameter ) );
        }
        StandardParameter ParameterInfo = parameterList.get( parameter );
        Class<?> clazz = ParameterInfo.getValidator();

        try {
            validator = (AbstractValidatorService<?>) clazz.getConstructor().newInstance( );
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ParameterFailedValidationException( ParmResources.format( "MISSING_VALIDATOR", parameter ) );
        }
        
        // Case folding happens before defaults are filled in, so a default value is never folded.
        if (value != null && adjustCase(value)) {
            if (ParameterInfo.getCase() == CASE.LOWER) {
                value = value.toLowerCase();
            } else if (ParameterInfo.getCase() == CASE.UPPER) {
                value = value.toUpperCase();
            }
        }
        String defVal = ParameterInfo.getDefault();

        // A boolean given with no value flips its default: a null or "false" default gives "true",
        // "true" gives "false", and any other default gives UNEXPECTED_STATE. A non-boolean takes
        // its default, or stays null if nullable, or fails with MISSING_PARAM_VALUE.
        if (value == null || value.equals( "" )) {
            if (ParameterInfo.isBoolean()) {
                if (defVal == null) {
                        value = "true";
                } else if (defVal.toLowerCase().equals( "false")) {      
                        value="true";
                } else if (defVal.toLowerCase().equals("true")) {
                        value = "false";
                } else {
                    throw new ParameterFailedValidationException( ParmResources.format( "UNEXPECTED_STATE", parameter ) );                
                }
            } else if (defVal != null) {
                value=defVal;
            } else if (ParameterInfo.isNullable() && defVal == null) {
                // If value is null and allowed to be null, just stash this without further action
                value=null;
            } else {
                throw new ParameterFailedValidationException(ParmResources.format("MISSING_PARAM_VALUE", parameter) );
            }
        }
        // A required parameter cannot end up null or empty, even if it is nullable.
        if (ParameterInfo.isRequired()) {
            if (value == null || value.equals( "" )) {
                throw new ParameterFailedValidationException( ParmResources.format( "MISSING_PARAM_VALUE", parameter ) );
            }
        }
        if (validator == null) {
            throw new ParameterFailedValidationException( ParmResources.format( "MISSING_VALIDATOR", parameter ) );
        }
        // The validator gets nullability, allowed values, date format, name and context before
        // validate runs; validate may throw either declared exception, and a value that passes is
        // returned as it stands.
        validator.setupValidator( ParameterInfo.isNullable(), ParameterInfo.getAllowed(), ParameterInfo.getDateFormat(), 
                parameter, ctx  );
        validator.validate( value );
        
        return new Pair<String,String>(parameter, value);
    }
    
    @Deprecated
    private static void validateOption(String param, String value, HashMap<String, String> options) throws ParameterFailedValidationException, ConnectionNotValidException {
        // Unlike validateCommandParameter, there is no case folding, default or setup call: the
        // validator is looked up by name and run on the raw value.
        if (!options.containsKey( param )) {
            throw new ParameterFailedValidationException( ParmResources.format( "UNKNOWN_PARAM", param ) );
        }
        String validatorName = options.get( param );
        AbstractValidatorService<?> validator = ValidatorRegistry.getValidator( validatorName );
        if (validator == null) {
            throw new ParameterFailedValidationException( ParmResources.format( "MISSING_VALIDATOR", param ) );
        }
        validator.validate( value );
    }
}
