package oracle.dbtools.plugin.api.cmdline;

/**
 * A command of the program's command line. Implementations are
 * {@code @Provides} classes annotated with
 * {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}; the launcher
 * runs the one whose name is the first argument.
 */
public interface CommandProvider {
    /**
     * Runs the command.
     *
     * @param args the arguments that follow the command name
     * @return the exit status of the program
     * @throws Exception when the command fails
     */
    int execute(Iterable<String> args) throws Exception;
}
