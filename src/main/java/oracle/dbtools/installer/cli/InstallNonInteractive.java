package oracle.dbtools.installer.cli;

import static oracle.dbtools.installer.cli.InstallCommandLineMessages.from;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.jdbc.OracleDataSources;

/**
 * Makes the install settings from the command line options: each option's value under its setting key, and the
 * passwords of the administrator and database users read from standard input ({@code --password-stdin}, one line
 * each, administrator first) or else prompted for.
 */
public class InstallNonInteractive {

    /** The setting of the administrator user, who installs (the {@code admin-user} option). */
    public static final String ADMIN_USER = "sys.user";
    /** The setting of the administrator user's password. */
    public static final String ADMIN_PASSWORD = "sys.password";
    /** The setting of the gateway user (the {@code gateway-user} option). */
    public static final String GATEWAY_USER = "gateway.user";

    /** The setting key of each option that names a setting. */
    static final Map<String, String> SETTINGS = Immutables.maps().builder()
        .add(InstallOptions.ADMIN_USER_OPTION, ADMIN_USER)
        .add(InstallOptions.DB_USER_OPTION, OracleDataSources.USERNAME)
        .add(InstallOptions.GATEWAY_USER_OPTION, GATEWAY_USER)
        .add(InstallOptions.DB_HOSTNAME_OPTION, OracleDataSources.HOSTNAME)
        .add(InstallOptions.DB_PORT_OPTION, OracleDataSources.PORT)
        .add(InstallOptions.DB_SERVICENAME_OPTION, OracleDataSources.SERVICENAME)
        .add(InstallOptions.DB_SID_OPTION, OracleDataSources.SID)
        .add(InstallOptions.DB_TNS_ALIAS_OPTION, OracleDataSources.TNS_ALIAS)
        .add(InstallOptions.DB_TNS_DIR_OPTION, OracleDataSources.TNS_DIRECTORY)
        .add(InstallOptions.DB_CUSTOM_URL_OPTION, OracleDataSources.CUSTOM_URL)
        .add(InstallOptions.WALLET_ZIP_OPTION, OracleDataSources.WALLET_ZIP)
        .add(InstallOptions.WALLET_SERVICE_NAME_OPTION, OracleDataSources.WALLET_SERVICE)
        .build();

    private final CommandConsole console;
    private final CommandLineLog log;
    private final Map<String, String> cmdOptions;
    private final InstallType installType;

    private InstallNonInteractive(CommandConsole console, CommandLineLog log, Map<String, String> cmdOptions, InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * @return the install settings
     * @throws InstallerException if standard input ends before a password
     */
    public Map<String, String> installerNonInteractive() throws Exception {
        log.fine("installerNonInteractive(), type=" + installType);
        final ImmutableMap.Builder<String, String> settings = Immutables.maps().builder();
        // Only options with a SETTINGS entry are copied, each under its setting key. For example,
        // the db-hostname value is stored under OracleDataSources.HOSTNAME. Options such as
        // password-stdin are never stored.
        for (Map.Entry<String, String> setting : SETTINGS.entrySet()) {
            String value = cmdOptions.get(setting.getKey());
            if (value != null) {
                settings.add(setting.getValue(), value(setting.getKey(), value));
            }
        }
        // The order matters: with --password-stdin the first line read is the administrator's
        // password and the next is the database user's. Swapping these two steps would swap the
        // passwords.
        if (cmdOptions.containsKey(InstallOptions.ADMIN_USER_OPTION)) {
            // The user name only labels the prompt or the error.
            settings.add(ADMIN_PASSWORD, password(cmdOptions.get(InstallOptions.ADMIN_USER_OPTION)));
        }
        if (cmdOptions.containsKey(InstallOptions.DB_USER_OPTION)) {
            settings.add(OracleDataSources.PASSWORD, password(cmdOptions.get(InstallOptions.DB_USER_OPTION)));
        }
        return settings.build();
    }

    /**
     * @return the value of the option as it is stored: a folder or file (TNS folder, wallet) as an absolute path
     */
    static String value(String option, String value) {
        // Here the path is made absolute before it is normalized. For example, wallet.zip run from
        // /home/u gives /home/u/wallet.zip, and ../tns gives /home/tns.
        return option.equals(InstallOptions.DB_TNS_DIR_OPTION) || option.equals(InstallOptions.WALLET_ZIP_OPTION)
                ? Paths.get(value).toAbsolutePath().normalize().toString() : value;
    }

    private String password(String user) throws IOException, InstallerException {
        if (!cmdOptions.containsKey(InstallOptions.PASSWORD_STDIN_OPTION)) {
            // Without --password-stdin the password is prompted for on the console, and the answer
            // is not checked for being empty.
            return Prompt.builder().instruction(from("PROMPT_DB_PASSWORD", user), Prompt.Type.TRANSIENT_PASSWORD).build().prompt(console);
        }
        final String password = console.readPassword();
        // Null means standard input ended before this password.
        if (password == null) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_PASSWORD_STDIN", user));
        }
        return password;
    }

    public static Builder builder(CommandConsole console, CommandLineLog log) {
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final CommandLineLog log;
        private Map<String, String> cmdOptions;
        /**
         * A builder given no type builds a plain install.
         */
        private InstallType installType = InstallType.INSTALL;

        Builder(CommandConsole console, CommandLineLog log) {
            this.console = console;
            this.log = log;
        }

        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }

        public InstallNonInteractive build() {
            // No options means an empty map, so every option reads as not given.
            return new InstallNonInteractive(console, log, cmdOptions == null ? Maps.empty() : cmdOptions, installType);
        }
    }
}
