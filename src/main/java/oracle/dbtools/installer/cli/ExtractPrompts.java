package oracle.dbtools.installer.cli;

import static oracle.dbtools.installer.cli.InstallCommandLineMessages.from;
import static oracle.dbtools.installer.cli.InstallCommandLineMessages.getString;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Prompts for extract settings. Instances come only from builder(), which rejects a null console,
 * so console is never null here.
 */
public class ExtractPrompts extends BaseCLI {

  private final CommandConsole console;
  private final Log log;
  private final Map<String, String> cmdOptions;

  private ExtractPrompts(final CommandConsole console, final Log log, final Map<String, String> cmdOptions) {
    this.console = console;
    this.log = log;
    this.cmdOptions = cmdOptions;
  }

  /**
   * This will prompt for user input
   *
   * @return Map of user defined values
   * @throws IOException
   */
  public Map<String, String> extractPrompts() throws IOException {

    // The title is printed before any prompt so it heads the extract session.
    displayExtractTitle();

    final Map<String, String> folderMap = promptScriptFolder();
    
    return Immutables
	     .<String, String>maps()
	     .builder()
	     .add(folderMap)
	     .build();
  }

  /**
   * Prompts for the folder where the generated SQL scripts should be stored.
   * A script folder given on the command line is offered as the default.
   * 
   * @return map containing results if entered
   * @throws IOException
   */
  private Map<String, String> promptScriptFolder() throws IOException {
    String defaultScriptFolder = getDefaultCmdOptions().get(ExtractOptions.SCRIPT_FOLDER_OPTION);

    // If the default script folder is not specified on the command line then use "./scripts"
    if (NullOrEmpty.nullOrEmpty(defaultScriptFolder)) {
      // Resolved against the working directory when the prompt runs. For example, run from /opt/x,
      // "./scripts" normalizes to "scripts" and becomes /opt/x/scripts.
      defaultScriptFolder = Paths.get(".", DEFAULT_SCRIPT_FOLDER_NAME).normalize().toAbsolutePath().toString();
    }

    final Map<String, String> scriptFolderMap =
      promptFolder(
        console,
        log,
        SCRIPT_FOLDER_PROMPT,
        defaultScriptFolder,
        ExtractOptions.SCRIPT_FOLDER_OPTION,
        true
      );

    return Immutables
	     .<String, String>maps()
	     .builder()
	     .add(scriptFolderMap)
	     .build();
  }

  /**
   * Displays the extract title and subtitle.
   * @throws IOException
   */
  private void displayExtractTitle() throws IOException {
    console.println(from("PROMPT_EXTRACT_TITLE", Version.INSTANCE.getProductName()));
    
    // Display the subtitle
    console.println(from("EXTRACT_SUBTITLE"));
  }

  /**
   * @return the defaultCmdOptions
   */
  private Map<String, String> getDefaultCmdOptions() {
    return this.cmdOptions;
  }

  private static final Prompt SCRIPT_FOLDER_PROMPT = Prompt
    .builder()
    .instruction(from("PROMPT_SCRIPT_FOLDER"))
    .build();

  // The default name of the subfolder where the generated SQL scripts should be stored.
  public static final String DEFAULT_SCRIPT_FOLDER_NAME = "scripts";

  /**
   * A null console fails here with an IOException carrying the ERR_CONSOLE_MISSING message rather
   * than failing later. log is not checked.
   */
  public static Builder builder(CommandConsole console,Log log) throws IOException {
    if (console == null) {
      throw new IOException(getString("ERR_CONSOLE_MISSING"));
    }
    return new Builder(console,log);
  }

  public static class Builder {

    private final CommandConsole console;
    private final Log log;
    private Map<String, String> cmdOptions;

    Builder(final CommandConsole console, Log log) {
      super();
      this.console = console;
      this.log = log;
    }

    public ExtractPrompts build() {
      // Without defaultValues, or after defaultValues(null), the prompts get an empty map, so
      // getDefaultCmdOptions never returns null and the "./scripts" default applies.
      if (this.cmdOptions == null) {
        this.cmdOptions = Maps.empty();
      }
      return new ExtractPrompts(console, log, cmdOptions);
    }

    /**
     * Command line values offered as prompt defaults. A null map is replaced by an empty one in
     * build().
     */
    public Builder defaultValues(final Map<String, String> cmdOptions) {
      this.cmdOptions = cmdOptions;
      return this;
    }
  }
}
