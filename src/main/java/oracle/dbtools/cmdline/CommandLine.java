package oracle.dbtools.cmdline;

/**
 * The program's command line, with the options that apply to every command.
 * Commands add themselves through {@code CommandLine.cli().modify()}.
 */
public final class CommandLine {
    /** Shows the usage of the command. */
    public static final String HELP_OPTION = "help";

    /**
     * help sits on the root, so every command accepts --help and -h, since options are looked up
     * through the commands above.
     */
    private static final CommandLineInterface CLI = new CommandLineInterface.Definition()
            .option(CommandLineInterface.Option.builder(HELP_OPTION, CommandLineMessages.from("DESCRIP_HELP_OPTION")).abbrev("h"))
            .build();

    private CommandLine() {
    }

    /**
     * @return the program's command line
     */
    public static CommandLineInterface cli() {
        // The same instance every time; modify() works on a copy, so commands added through it
        // leave this one unchanged.
        return CLI;
    }
}
