/*
 * Picks and runs a command-line command. It builds a container that binds the system state, a
 * java.util.logging log and one command-line log, which is also bound as the Log named
 * "commandlinelog". It then asks the container for every CommandProvider class and runs the first
 * whose @Command name equals the first argument, passing it the remaining arguments. A thrown
 * exception becomes a COMMAND_FAILED message and a failed status. When no argument is given, or no
 * command matches, it prints a usage list of the annotated commands instead. main hands run's
 * result to System.exit.
 */
package oracle.dbtools.entrypoint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.CommandLineMessages;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The program's start: {@code java -jar back-end.jar COMMAND [ARGS]} runs
 * the {@link CommandProvider} whose {@link Command#name()} is the first
 * argument, with the arguments after it. With no argument or an unknown one,
 * it lists the commands.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        // The status from run becomes the process exit code, so main never returns normally.
        System.exit(run(args));
    }

    /**
     * Runs the command named by the first argument.
     *
     * @return the exit status of the command
     */
    public static int run(String... args) {
        SystemState system = SystemState.getInstance();
        CommandLineLog commandLineLog = new CommandLineLog();
        // Binding the same CommandLineLog under the name "commandlinelog" is what lets commands
        // that inject @Named("commandlinelog") Log write to the console log rather than to the
        // LoggerLog.
        Container container = Container.create(Launcher.class.getClassLoader())
                .bind(SystemState.class, system)
                .bind(Log.class, new LoggerLog(Logger.getLogger("oracle.dbtools")))
                .bind(CommandLineLog.class, commandLineLog)
                .bind(Log.class, "commandlinelog", commandLineLog);
        List<Class<? extends CommandProvider>> commands = container.providers(CommandProvider.class);
        if (args.length > 0) {
            for (Class<? extends CommandProvider> command : commands) {
                Command named = command.getAnnotation(Command.class);
                // The name comparison is exact and case-sensitive, and provider classes without
                // @Command are skipped.
                if (named != null && named.name().equals(args[0])) {
                    try {
                        // subList(1, length) drops the command name, so ["serve", "--config", "x"]
                        // passes ["--config", "x"].
                        return container.get(command).execute(Arrays.asList(args).subList(1, args.length));
                    } catch (Exception e) {
                        // toString is the fallback when the exception has no localized message, so
                        // the report never reads just "null".
                        commandLineLog.severe(CommandLineMessages.format("COMMAND_FAILED",
                                e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage()));
                        // The stack trace goes only to this class's logger at FINE, so it stays
                        // hidden unless that level is enabled.
                        Logger.getLogger(Launcher.class.getName()).log(java.util.logging.Level.FINE, args[0], e);
                        return ExitStatus.FAILED;
                    }
                }
            }
            // This is reached only when no provider matched; control then falls through to the
            // usage listing.
            commandLineLog.severe(CommandLineMessages.format("UNKNOWN_COMMAND", args[0]));
        }
        StringBuilder usage = new StringBuilder(CommandLineMessages.format("PROGRAM_COMMANDS", ShellCommand.from(system)));
        for (Class<? extends CommandProvider> command : commands) {
            Command named = command.getAnnotation(Command.class);
            if (named != null) {
                String description = new TranslatableMessage(named.description().type(), named.description().id(), "")
                        .toString(Locale.getDefault());
                // The command name is left-aligned in 12 columns on its own line, e.g. "  serve
                // " followed by its description.
                usage.append(String.format("%n  %-12s %s", named.name(), description));
            }
        }
        commandLineLog.info(usage.toString());
        // USAGE is returned both for an empty argument list and for an unknown command.
        return ExitStatus.USAGE;
    }
}
