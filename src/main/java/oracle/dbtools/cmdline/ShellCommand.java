package oracle.dbtools.cmdline;

import java.nio.file.Path;

import oracle.dbtools.entrypoint.SystemState;

/**
 * The command a user types to start the program, as the usage texts show it.
 */
public final class ShellCommand {
    private final String command;

    private ShellCommand(String command) {
        this.command = command;
    }

    /**
     * @return {@code java -jar NAME.jar} when the program runs from a jar,
     *         else {@code java} and the launcher's class name
     */
    public static ShellCommand from(SystemState system) {
        Path jar = system.codeSource();
        // getFileName is null for a root path. Only names ending in ".jar" count, so a .war or a
        // classes folder gives the launcher form.
        if (jar != null && jar.getFileName() != null && jar.getFileName().toString().endsWith(".jar")) {
            // Only the file name is shown: "/opt/app/x.jar" gives "java -jar x.jar".
            return new ShellCommand("java -jar " + jar.getFileName());
        }
        return new ShellCommand("java oracle.dbtools.entrypoint.Launcher");
    }

    @Override
    public String toString() {
        return command;
    }
}
