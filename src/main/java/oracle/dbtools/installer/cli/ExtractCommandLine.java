/*
 * Implements the extract command, whose scripts subcommand copies the database scripts out of the
 * installer jar bundled in the product's WAR file into a chosen folder. execute builds the
 * command-line definition, binds extractCommand to extract and scriptsSubCommand to extract
 * scripts, and rethrows any error the run reports. The subcommand gathers the options given, then
 * gets the script folder either from prompts or from the options with a default, normalizes it and
 * hands it to extractScriptsFromJar. That method works in two passes: it copies the installer jar
 * out of the WAR into the script folder, then reads that copy, stores each accepted script under a
 * scripts folder and deletes the copy.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ProductHome;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Extracts the database scripts from the ords installer jar. 
 *
 */

@Provides
@Command(name = "extract", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "EXTRACT_DESCRIPTION"), processArgs = true)
public class ExtractCommandLine implements CommandProvider {

    /**
     * Logger injected under the name commandlinelog; it is also used when collecting options and
     * by both extract modes.
     */
    private final Log log;
    /**
     * Copies entry bytes into the output files in both extraction passes.
     */
    private final IOStreams streams;
    /**
     * Source of the shell, the console and path resolution for the command.
     */
    private final SystemState system;

    private static final String EXTRACT_COMMAND = "extract";
    private static final String SCRIPTS = "scripts";
    private static final String DB_FOLDER ="db/";
    /**
     * Substring that marks the installer jar inside the WAR; the copied jar's file name starts at
     * its first occurrence.
     */
    private static final String INSTALLER = "ords-installer";
    private static final String JAR_EXT = ".jar";
    /**
     * File name of the WAR, looked up directly under the product home.
     */
    private static final String WAR_NAME = "ords.war";
    
    @Inject
    ExtractCommandLine(final @Named("commandlinelog") Log log, IOStreams streams, SystemState system) {
        this.log = log;
        this.streams = streams;
        this.system = system;
    }

    /**
     * Runs the command and returns its exit status. An error captured in the status is rethrown,
     * as an Exception when it is one and otherwise cast to Error, so callers see failures as
     * exceptions rather than as a status code.
     */
    public int execute(final Iterable<String> args) throws Exception {

        ShellCommand shell = ShellCommand.from(system);

        CommandLineInterface extractCLI = getExtractCLI();

        // Handlers are bound by command path: the bare extract command goes to extractCommand, and
        // extract scripts goes to scriptsSubCommand, which extractCommand reaches through
        // request.next().
        CommandLineInterface.Instance cli =
                extractCLI
                .shell(shell)
                .onInvoke(EXTRACT_COMMAND)
                .call(this::extractCommand)
                .onInvoke(EXTRACT_COMMAND, SCRIPTS)
                .call(this::scriptsSubCommand)
                ;
        
        final CommandLineInterface.ExitStatus status = cli
                .command(EXTRACT_COMMAND)
                .execute(log, system, args);
        if (status.error().isPresent()) {
            final Throwable t = status.error().get();
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw (Error) t;
            }
        }
        return status.status(); 
    }

    /**
     * Handles extract on its own. Help prints usage, and a scripts argument passes control on to
     * the subcommand handler. Anything else logs how to call the subcommand and reports scripts as
     * a missing argument.
     */
    private CommandLineInterface.ExitStatus extractCommand(CommandLineInterface.Request request) {

        if (request.isHelpOptionPresent()) {
            return request.usage();
        }

        if (request.args().contains(SCRIPTS)) {
            return request.next();
        } else {
            request.log().info(InstallCommandLineMessages.getString("INFO_SPECIFY_SCRIPTS"));
            request.log().info(request.shell(EXTRACT_COMMAND, SCRIPTS));
            return request.missingArgument(SCRIPTS);
        }
    }

    /**
     * Extract the database scripts to a script folder, either interactively or silently.
     * 
     * @param request
     * @return
     */
    private CommandLineInterface.ExitStatus scriptsSubCommand(CommandLineInterface.Request request) {

        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        // Any failure in collecting options, prompting or extracting is turned into an error
        // status here instead of propagating.
        try {
            Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
            if (!validOptions(cmdLineOptions)) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }

            // Prompting is chosen when interactive or i is given, or when no options were given at
            // all; see isInteractive.
            boolean interactive = isInteractive(request, cmdLineOptions);
            if (interactive) {
                return interactiveExtract(request, cmdLineOptions);
            } else {
                // silently
                return silentExtract(request, cmdLineOptions);
            }
        } catch (Exception e) {
            return request.error(e);
        }

    }

    /**
     * Prompts for the extract settings, seeding the prompts with any command-line options, then
     * extracts to the script-folder value the prompts return.
     */
    private CommandLineInterface.ExitStatus interactiveExtract(CommandLineInterface.Request request, Map<String, String> cmdOptions) throws Exception {
        CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());

        ExtractPrompts prompts = ExtractPrompts.builder(console, log).defaultValues(cmdOptions).build();
        Map<String, String> extractMap = prompts.extractPrompts();
        // The chosen folder is next resolved to an absolute URI path with . and .. segments
        // removed; for example a/../out run from /home/u becomes /home/u/out.
        String scriptFolder = extractMap.get("script-folder");
        // normalize the path
        String scriptFolderNor = system.getPath(scriptFolder).toUri().normalize().getPath().toString();
        // extract the scripts from the jar file to the specified location
        return extractScriptsFromJar(request, scriptFolderNor);
    }

    /**
     * Builds the script folder from the options alone, with a default when none is given, and
     * extracts there. Failures are logged as severe and returned as an error status rather than
     * thrown.
     */
    private CommandLineInterface.ExitStatus silentExtract(CommandLineInterface.Request request, Map<String, String> cmdOptions) {
        try {
            ExtractNonInteractive extractlNonInteractive = ExtractNonInteractive.builder(log).cmdOptions(cmdOptions).build();
            Map<String, String> options = extractlNonInteractive.extractCmdOptions();
            String scriptFolder = options.get("script-folder");
            // normalize the path
            String scriptFolderNor = system.getPath(scriptFolder).toUri().normalize().getPath().toString();
            // extract the scripts from jar file to  specified location
            return extractScriptsFromJar(request, scriptFolderNor);
        } catch (Exception e) {
            request.log().severe(e.getLocalizedMessage());
            return request.error(e);
        }
    }

    /**
     * Extract the db scripts from the installer jar inside the ords.war file.
     * 
     * @param request
     * @param scriptFolder
     * @throws Exception
     */
    private CommandLineInterface.ExitStatus extractScriptsFromJar(CommandLineInterface.Request request, String scriptFolder) throws Exception {
        try {
            // The WAR is expected directly under the product home. A missing product home path or
            // a missing WAR file stops the run with FileNotFoundException before any file is
            // written.
            ProductHome where = ProductHome.of(SystemState.getInstance());
            Path parent = where.productHome().toAbsolutePath();
            Path warPath = NullOrEmpty.nullOrEmpty(parent) ? null : parent.resolve(WAR_NAME);
            if (warPath == null) {
                throw new FileNotFoundException(InstallCommandLineMessages.getString("EXTRACT_MISSING_WAR_PATH"));
            } else if (!warPath.toFile().exists()) {
                throw new FileNotFoundException(InstallCommandLineMessages.format("EXTRACT_MISSING_WAR_FILE", warPath.toString()));
            }

            // The db/ resource URI is only resolved and logged at fine level; the extraction below
            // reads from the WAR, not from this class loader.
            ClassLoader classLoader = this.getClass().getClassLoader();
          final URI dbUri = classLoader.getResource(DB_FOLDER).toURI();
            request.log().fine("extractScriptsFromJar(), dbUri=" + dbUri);

            final Path scriptPath = Paths.get(scriptFolder);
            // destPath starts as a fixed jar name inside the script folder and is replaced by the
            // real entry name when the WAR holds an installer jar; the second pass opens whatever
            // path it ends up holding.
            Path destPath = scriptPath.resolve("ords-installer-22.2.0-SNAPSHOT.jar");
           
            ZipInputStream zip = null;
            try {
                // First pass: scan the WAR entries in order and stop after the first entry whose
                // name contains both the installer marker and .jar.
                zip = new ZipInputStream(new FileInputStream(warPath.toFile()));
                boolean done = false;
                ZipEntry entry = zip.getNextEntry();
                 while (entry != null && !done) {
                    // ZipInputStream returns only the current entry's bytes until the next
                    // getNextEntry call, so the stream itself serves as the entry content.
                    InputStream entryContent = Closeables.ignoreClose(zip);
                    // Backslashes become slashes, so the name checks work on entries written with
                    // either separator.
                    String name = entry.getName().replace('\\', '/');
                    if( isInstallerJar(name) ) {
                    request.log().fine("Zip entry name ="+ name);
                 // name=  WEB-INF/lib/ords-installer-22.2.0-SNAPSHOT.jar
                    // get the installer jar file name
                    int begNdx = name.indexOf(INSTALLER);
                    // Keeps the name from the installer marker onward, so an entry under
                    // WEB-INF/lib/ is written by its file name straight into the script folder.
                    String jarName = name.substring(begNdx);
                    destPath = scriptPath.resolve(jarName);
                    // store ords-installer.jar to the script folder
                    Files.mkdirs(destPath.getParent());
                    try (OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
                        streams.copy(entryContent, out);
                    }
                    // Setting done ends the loop without reading further entries, so only the
                    // first matching jar is copied.
                    done = true;
                 }
                    zip.closeEntry();
                    // The next entry is fetched only while still searching, which leaves the loop
                    // as soon as the jar is stored.
                    if( !done ) {
                        entry = zip.getNextEntry();
                    }
                 }
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
            // extract the scripts from ords-installer.jar
            ZipInputStream jar = null;
            try {
                // Second pass: read the copied jar and store each entry that isValidScript
                // accepts, in jar order.
                jar = new ZipInputStream(new FileInputStream(destPath.toFile()));
                 ZipEntry jarEntry = jar.getNextEntry();
                                
                request.log().info(InstallCommandLineMessages.getString("INFO_EXTRACTING_SCRIPTS"));
                
                while(jarEntry != null) {
                    InputStream jarEntryContent = Closeables.ignoreClose(jar);
                    String name = jarEntry.getName().replace('\\', '/');
                    if( isValidScript(name)) {
                       store(name, jarEntryContent, request, scriptFolder);
                    }
                    jar.closeEntry();
                    jarEntry = jar.getNextEntry();
                }
                // The copied jar is removed once all entries are read, leaving only the extracted
                // scripts in the folder.
                java.nio.file.Files.delete(destPath);
                request.log().info(InstallCommandLineMessages.format("COMPLETED_EXTRACT_SCRIPTS",scriptPath.normalize().toAbsolutePath() ));
                
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
            
        } catch (Exception e) {
            throw e;
        }
        
        return request.ok();

    }
    
    /**
     * get db files under DB_FOLDER ("db/") which are not export/import related
     * @param name
     * @return
     */
    private boolean isValidScript(String name) {
        // Accepts entries whose path contains db/ and that end in .sql, .pls or .plb or contain
        // the upgrade-versions name tested here, while export/, import/ and upgrade/templates/
        // under db/ are skipped. For example db/core/x.sql is kept, while db/export/x.sql and
        // db/core/readme.txt are not. The checks use contains, so db/ may appear anywhere in the
        // name.
        if( name.contains(DB_FOLDER) 
            && (name.endsWith(".sql") || name.endsWith(".pls") || name.endsWith(".plb") || name.contains("ords_pdbcs_upgrade_versions"))
            && !name.contains(DB_FOLDER+"export/") && !name.contains(DB_FOLDER+"import/")
            && !name.contains(DB_FOLDER+"upgrade/templates/") 
            ) {
            return true;
        }
        return false;
       
    }

   /**
    * Store the db script to script folder
    * 
    * @param source
    * @param content
    * @param request
    * @param destScriptFolder
    * @throws IOException
    */
    private void store(String source, final InputStream content, CommandLineInterface.Request request, String destScriptFolder) throws IOException {
       // of the form db/_installer.sql
        // skip the db/ prefix, and a leading / if present
        int len = source.startsWith("/")? DB_FOLDER.length()+1: DB_FOLDER.length();
        // Strips the db/ prefix, plus one more character when the name starts with a slash:
        // db/_installer.sql becomes _installer.sql, and /db/a/b.sql becomes a/b.sql. The offset
        // assumes that db/ sits at the start of the name.
        String sourcePath = source.substring(len);
        // place the file under a scripts folder
        Path destPath = Paths.get(destScriptFolder).endsWith("scripts") ? Paths.get(destScriptFolder, sourcePath) : Paths.get(destScriptFolder, "scripts", sourcePath);
        // Scripts land under a scripts subfolder unless the target folder's last name element
        // already is scripts, so both /tmp/out and /tmp/out/scripts give
        // /tmp/out/scripts/_installer.sql. Path.endsWith compares whole name elements, so
        // /tmp/myscripts still gets a scripts subfolder. Parent folders are created first, and an
        // existing file is overwritten.
        Files.mkdirs(destPath.getParent());
        // store the file
        try (OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
            streams.copy(content, out);
        }
         request.log().fine(InstallCommandLineMessages.format("INFO_EXTRACT_SCRIPTS_TO", destPath));

    }
    /**
     * Defines extract with a nested scripts subcommand that carries the options from
     * ExtractOptions; the two endCommand calls close scripts and then extract before the build.
     */
    private CommandLineInterface getExtractCLI() {
        CommandLineInterface.Definition definition = CommandLine.cli().modify()
                .startCommand(EXTRACT_COMMAND, InstallCommandLineMessages.from("EXTRACT_DESCRIPTION"))
                .startCommand(SCRIPTS, InstallCommandLineMessages.from("SCRIPTS_DESCRIPTION"));
        ExtractOptions.getOptions(definition);
        // build the parent command
        definition = definition.endCommand().endCommand();
        
        return definition.build();
    }

    private boolean validOptions(Map<String, String> cmdOptions) throws Exception {
        return true;
    }

    /**
     * Collects only the options actually given by asking the request for each name in
     * ExtractOptions.OPTIONS and skipping null values. The result is immutable and is empty when
     * nothing was given.
     */
    private Map<String, String> getSpecifiedOptions(CommandLineInterface.Request request) {

        // get the options specified on the command line
        ImmutableMap.Builder<String, String> cmdLineOptions = Immutables.maps().builder();
        Set<String> allOptions = ExtractOptions.OPTIONS;

        for (String key : allOptions) {
            String value = request.option(key).as(String.class);
            if (value != null) {
                cmdLineOptions.add(key, value);
                log.fine("getSpecifiedOptions, key=" + key + " value=" + value);
            }

        }
        return cmdLineOptions.build();
    }

    /**
     * Interactive when interactive or i is present or when the map is empty; for example, giving
     * only script-folder runs silently, while giving nothing prompts.
     */
    private boolean isInteractive(CommandLineInterface.Request request, Map<String, String> cmdLineOptions) {
        boolean interactive = cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i");
        if (interactive) {
            return true;
        } else if (cmdLineOptions.size() == 0) {
            return true;
        } else {
            return false;
        }

    }

    /** 
     * Whether the entry name is an ords-installer jar
     * @param name
     * @return
     */
    private boolean isInstallerJar(String name) {
        // Matches by substring, so any non-empty entry name that contains both the installer
        // marker and .jar qualifies, wherever they appear in the path.
        if( !NullOrEmpty.nullOrEmpty(name) && name.contains(INSTALLER) && name.contains(JAR_EXT) ) {
            return true;
        } else {
            return false;
        }
    }
}
