/*
 * Produces the extract settings without prompting, taking the script folder from the options given
 * or defaulting it to a scripts folder under the current directory. Instances come from the
 * builder, which substitutes an empty map when no options were set. extractCmdOptions then logs a
 * title and returns an immutable map holding the single script-folder entry.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

public class ExtractNonInteractive extends BaseCLI {
    private final Map<String, String> cmdOptions;
    private final Log log;

    private ExtractNonInteractive(Log log, Map<String, String> cmdOptions) {
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    /**
     * Equality and the hash code use only the options, not the logger.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ExtractNonInteractive)) {
            return false;
        }
        ExtractNonInteractive other = (ExtractNonInteractive) obj;
        return Objects.equals(cmdOptions, other.cmdOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cmdOptions);
    }

    @Override
    public String toString() {
        return "ExtractNonInteractive [defaultSettings=" + cmdOptions + "]";
    }

    /**
     * Logs the title and subtitle first, then returns the script-folder entry produced by
     * scriptFolderOption.
     */
    public Map<String, String> extractCmdOptions() throws Exception {

        displayExtractTitle();

        ImmutableMap.Builder<String, String> extractMap = Immutables.maps().builder();
        // script folder, defaulted when not specified
        Map<String, String> scriptFolderMap = scriptFolderOption();
        extractMap.add(scriptFolderMap);

        return extractMap.build();
    }

    private Map<String, String> scriptFolderOption() throws IOException {
        String scriptFolder = getCommandOptions().get("script-folder");
        // With no value given, the default is ./scripts made absolute; run from /home/u it becomes
        // /home/u/scripts, and that choice is logged.
        if (NullOrEmpty.nullOrEmpty(scriptFolder)) {
            scriptFolder = Paths.get(".", "scripts").normalize().toAbsolutePath().toString();
            log.info(InstallCommandLineMessages.format("INFO_DEFAULT_SCRIPT_FOLDER", scriptFolder));
        }
        
        // The folder goes through the inherited getFolder under the script-folder key, and the map
        // it returns is copied into an immutable one.
        Map<String, String> logFolderMap = getFolder(log, scriptFolder, "script-folder", true);
        return Immutables.maps().builder().add(logFolderMap).build();
    }

    private Map<String, String> getCommandOptions() {
        return cmdOptions;
    }
    
    private void displayExtractTitle() throws IOException {
        log.info(InstallCommandLineMessages.format("NONINTERACTIVE_EXTRACT_TITLE", Version.INSTANCE.getProductName()));
        log.info(InstallCommandLineMessages.getString("EXTRACT_SUBTITLE"));
    }
    
    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }

    public static class Builder {

        private final Log log;
        private Map<String, String> cmdOptions;

        Builder(Log log) {
            this.log = log;
        }

        public ExtractNonInteractive build() {
            // A builder whose cmdOptions was never called, or was given null, gets an empty map,
            // so scriptFolderOption can look up keys without a null check.
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }

            return new ExtractNonInteractive(log, cmdOptions);
        }

        public Builder cmdOptions(Map<String, String> settings) {
            cmdOptions = settings;
            return this;
        }
    }
}
