/*
 * Runs the install command in two parses of the same arguments: the first, with the plain install
 * definition, finds out whether the adb sub-command was named, and the second, with the definition
 * for that install type, dispatches to install. install checks the options of every provider
 * before gathering any settings, then merges the settings of all providers into one map. That map
 * is either turned into Autonomous Database parameters or checked by building a data source from
 * it, and only then written to the pool file. Provider options are declared only under the command
 * that matches the install type.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
import oracle.dbtools.installer.container.AdbSetup;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Stores the settings of the database pool: asks every {@link InstallationProvider}, in priority order, for its
 * options, checks them, and gathers the settings, by prompting when asked to ({@code -i}) or when no connection
 * option is given, else from the options. {@code install adb} does it for an Autonomous Database, whose facts are
 * then read through its wallet. The settings are stored in {@code pool.properties} of the configuration folder.
 */
@Provides
@Command(name = "install", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "INSTALL_DESCRIPTION"), processArgs = true)
public class InstallCommandLine implements CommandProvider {

    private static final String INSTALL_COMMAND = "install";
    private static final String ADB = "adb";

    /**
     * The file of the configuration folder that holds the pool settings.
     */
    public static final String POOL_FILE = "pool.properties";

    private final Log log;
    private final SystemState system;
    /**
     * Iterated in the injected order, both to check options and to gather settings.
     */
    private final List<InstallationProvider> providers;

    @Inject
    InstallCommandLine(final @Named("commandlinelog") Log log, SystemState system, List<InstallationProvider> providers) {
        this.log = log;
        this.system = system;
        this.providers = providers;
    }

    /**
     * The definition is built twice because which command declares the providers' options depends
     * on the install type, which is only known after the first parse.
     */
    public int execute(final Iterable<String> args) throws Exception {
        // the sub-command, read as the command line reads it: "adb" may also be an option's value
        final InstallType installType = getInstallCLI(InstallType.INSTALL).shell(ShellCommand.from(system))
                .command(INSTALL_COMMAND).path(args).contains(ADB) ? InstallType.INSTALL_ADB : InstallType.INSTALL;

        // For an adb install the plain install handler does not install; it hands on with
        // request.next(), leaving the install adb handler to call install.
        return getInstallCLI(installType)
                .shell(ShellCommand.from(system))
                .onInvoke(INSTALL_COMMAND)
                .call(request -> installType == InstallType.INSTALL_ADB ? request.next() : install(request, installType))
                .onInvoke(INSTALL_COMMAND, ADB)
                .call(request -> install(request, installType))
                .command(INSTALL_COMMAND)
                .execute(log, system, args).orThrow();
    }

    private CommandLineInterface.ExitStatus install(CommandLineInterface.Request request, InstallType installType) {
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        // The configuration folder is required before anything else runs; without it the request
        // reports a missing argument.
        final String config = request.option(InstallOptions.CONFIG).as(String.class);
        if (config == null) {
            return request.missingArgument("--" + InstallOptions.CONFIG);
        }
        try {
            final Path poolFile = system.getPath(config).resolve(POOL_FILE);
            // Every provider's options are checked before any provider prompts or builds settings,
            // so one invalid option stops the run before anything is asked or saved.
            for (InstallationProvider provider : providers) {
                if (!provider.validOptions(getSpecifiedOptions(request, provider))) {
                    throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
                }
            }
            final ImmutableMap.Builder<String, String> settings = Immutables.maps().builder();
            for (InstallationProvider provider : providers) {
                // Each provider sees only the options it declares, and interactivity is decided
                // from those alone, so one provider may prompt while another takes its options as
                // given.
                final Map<String, String> cmdOptions = getSpecifiedOptions(request, provider);
                settings.add(isInteractive(cmdOptions)
                        ? provider.prompts(installType, cmdOptions, existingSettings(poolFile))
                        : provider.nonInteractive(installType, cmdOptions));
            }
            Map<String, String> pool = settings.build();
            if (installType == InstallType.INSTALL_ADB) {
                final CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
                // The merged settings are replaced by what adbParameters returns, and that result
                // is what gets saved.
                pool = AdbSetup.builder(console, log).build().adbParameters(pool, true);
            } else {
                // the settings must describe the data source that serve opens
                OracleDataSources.dataSource(pool);
            }
            // Reached only after every check has passed, so a failed run leaves any earlier pool
            // file as it was.
            save(poolFile, pool);
            log.info(InstallCommandLineMessages.format("INFO_SETTINGS_SAVED", poolFile));
            return request.ok();
        } catch (Exception e) {
            // Any failure, including an invalid option, becomes the request's error status instead
            // of propagating.
            return request.error(e);
        }
    }

    private CommandLineInterface getInstallCLI(InstallType installType) {
        final CommandLineInterface.Definition definition = CommandLine.cli().modify()
                .startCommand(INSTALL_COMMAND, InstallCommandLineMessages.from("INSTALL_DESCRIPTION"))
                .option(Option.builder(InstallOptions.CONFIG, InstallCommandLineMessages.from("DESCRIP_CONFIG_OPTION"), OptionArguments.FOLDER));
        // For a plain install the options go under install; for an adb install they go under adb
        // instead.
        if (installType == InstallType.INSTALL) {
            providers.forEach(provider -> provider.getCommandLineOptions(installType, definition));
        }
        definition.startCommand(ADB, InstallCommandLineMessages.from("ADB_DESCRIPTION"));
        if (installType == InstallType.INSTALL_ADB) {
            providers.forEach(provider -> provider.getCommandLineOptions(installType, definition));
        }
        // The first endCommand closes adb and the second closes install.
        return definition.endCommand().endCommand().build();
    }

    private Map<String, String> getSpecifiedOptions(CommandLineInterface.Request request, InstallationProvider provider) {
        final ImmutableMap.Builder<String, String> cmdLineOptions = Immutables.maps().builder();
        // Only declared options given a non-null value are kept, so an empty map means the
        // provider received none of its options.
        for (String key : provider.getOptions()) {
            final String value = request.option(key).as(String.class);
            if (value != null) {
                cmdLineOptions.add(key, value);
                log.fine("getSpecifiedOptions, key=" + key + " value=" + value);
            }
        }
        return cmdLineOptions.build();
    }

    /*
     * Interactive when asked to, or when no option tells the database to connect to.
     */
    private boolean isInteractive(Map<String, String> cmdLineOptions) {
        // An empty map is interactive, since noneMatch over no options is true; a connection or
        // wallet option without the interactive option makes the run non-interactive.
        return cmdLineOptions.containsKey(InstallOptions.INTERACTIVE_OPTION)
                || cmdLineOptions.keySet().stream().noneMatch(option -> InstallOptions.CONNECTION_OPTIONS.contains(option)
                        || option.equals(InstallOptions.WALLET_ZIP_OPTION) || option.equals(InstallOptions.WALLET_SERVICE_NAME_OPTION));
    }

    /*
     * The settings stored by an earlier install, or null if there are none.
     */
    private Map<String, ConfigurationSetting> existingSettings(Path poolFile) throws IOException {
        // Null on a first install or when the path is not a regular file.
        if (!Files.isRegularFile(poolFile)) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(poolFile)) {
            properties.load(in);
        }
        final ImmutableMap.Builder<String, ConfigurationSetting> settings = Immutables.maps().builder();
        // Each setting is a lambda that reads the loaded Properties when asked for its value.
        properties.stringPropertyNames().forEach(key -> settings.add(key, () -> properties.getProperty(key)));
        return settings.build();
    }

    private void save(Path poolFile, Map<String, String> settings) throws IOException {
        final Properties properties = new Properties();
        settings.forEach((key, value) -> {
            // Null values are skipped because Properties, as a Hashtable, rejects null values.
            if (value != null) {
                properties.setProperty(key, value);
            }
        });
        // Creates the configuration folder if it is missing; newOutputStream then replaces any
        // existing pool file.
        Files.createDirectories(poolFile.getParent());
        try (OutputStream out = Files.newOutputStream(poolFile)) {
            properties.store(out, null);
        }
    }
}
