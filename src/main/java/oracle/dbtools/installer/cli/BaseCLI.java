package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the installer's prompts and command-line readers share.
 */
public abstract class BaseCLI {

    /**
     * Checks, or creates, a folder.
     *
     * @param folder the folder's path, relative to the working folder or
     *            absolute
     * @param optionName the option the folder is given for
     * @param create true to create the folder when it does not exist
     * @return {@code optionName} and the folder's absolute path
     * @throws IOException when the path is not a writable folder, or does not
     *             exist and may not be created
     */
    protected Map<String, String> getFolder(Log log, String folder, String optionName, boolean create) throws IOException {
        // Relative paths resolve against the working folder; normalize drops . and .. so the
        // messages and the returned value show the plain path.
        Path path = Paths.get(folder).toAbsolutePath().normalize();
        if (Files.exists(path)) {
            // An existing path has to be a writable folder; it is never replaced.
            if (!Files.isDirectory(path)) {
                throw new IOException(InstallCommandLineMessages.format("ERR_NOT_FOLDER", path));
            } else if (!Files.isWritable(path)) {
                throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", path));
            }
        } else if (create) {
            oracle.dbtools.common.util.Files.mkdirs(path);
        } else {
            throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_MISSING", path));
        }
        // Logged only once the folder exists or has been created.
        log.fine(optionName + "=" + path);
        // One entry, keyed by the option name, holding the absolute normalized path.
        return Immutables.maps().builder().add(optionName, path.toString()).build();
    }

    /**
     * Asks for a folder, then checks or creates it as
     * {@link #getFolder(Log, String, String, boolean)} does.
     *
     * @param defaultFolder the folder taken when the answer is empty
     */
    protected Map<String, String> promptFolder(CommandConsole console, Log log, Prompt prompt, String defaultFolder, String optionName,
            boolean create) throws IOException {
        return getFolder(log, prompt.prompt(console, defaultFolder), optionName, create);
    }
}
