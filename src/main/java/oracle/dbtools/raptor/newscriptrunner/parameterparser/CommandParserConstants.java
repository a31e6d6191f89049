package oracle.dbtools.raptor.newscriptrunner.parameterparser;

/**
 * Keys of the parameter map {@code CommandParser} fills, and the help directives it knows.
 */
public interface CommandParserConstants {
    /** Help command and its short form */
    String HELP = "help";
    /**
     * CommandHelp prints he literally in its command list, so changing HELP_S does not change that
     * text.
     */
    String HELP_S = "he";
    /** Help directives (-syntax|-sy, -example|-ex) */
    String SYNTAX = "syntax";
    String SYNTAX_S = "sy";
    /**
     * CommandHelp writes these flags as - followed by the name.
     */
    String EXAMPLE = "example";
    String EXAMPLE_S = "ex";
    /** Map key of the parsed command(s), comma separated */
    String COMMAND = "<command>";
    /** Map key of the base command (the statement's first word) */
    String BASE_COMMAND = "<base_command>";
    /** Map key that makes the parser print the parsed parameters */
    String DEBUG = "<debug>";
    /** BASE_COMMAND value when the command has no base command */
    String NO_BASE_COMMAND_NAME = "";
}
