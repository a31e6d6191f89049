/*
 * The builder refuses a null console, then fills the command-line options and existing settings,
 * with either left unset becoming an empty map. installerPrompts passes one answer builder through
 * ask and password, so every kept answer lands in one map. Options are turned into setting keys
 * through InstallNonInteractive.SETTINGS, both when answers are stored and when existing settings
 * are looked up. Each password prompt follows its user name and is skipped when that name is
 * empty.
 */
package oracle.dbtools.installer.cli;

import static oracle.dbtools.installer.cli.InstallCommandLineMessages.from;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Asks the user for the install settings: the database connection (host, port and service name; a TNS alias; a
 * custom URL; or, for a cloud database, a wallet and its service), then the administrator, database and gateway
 * users with their passwords. A value given on the command line, else the one of the existing settings, is offered
 * as the default answer.
 */
public class InstallPrompts {

    /**
     * The answers the connection-type prompt accepts; any answer other than TNS or CUSTOM_URL
     * falls to the host, port and service branch.
     */
    private static final String BASIC = "1";
    private static final String TNS = "2";
    private static final String CUSTOM_URL = "3";

    private final CommandConsole console;
    private final CommandLineLog log;
    private final Map<String, String> cmdOptions;
    private final Map<String, ConfigurationSetting> settings;
    private final InstallType installType;

    private InstallPrompts(CommandConsole console, CommandLineLog log, Map<String, String> cmdOptions,
                           Map<String, ConfigurationSetting> settings, InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.settings = settings;
        this.installType = installType;
    }

    /**
     * @return the install settings, marked as gathered interactively
     * @throws IOException if the input ends before an answer
     */
    public Map<String, String> installerPrompts() throws Exception {
        log.fine("installerPrompts(), type=" + installType);
        final ImmutableMap.Builder<String, String> answers = Immutables.maps().builder();
        // InstallUtils.isInteractiveMode parses this entry as a boolean, so storing "true" marks
        // the result as gathered by prompting.
        answers.add(InstallUtils.INTERACTIVE, Boolean.TRUE.toString());
        // A cloud database is reached through its wallet, so the connection-type question is not
        // asked.
        if (installType == InstallType.INSTALL_ADB) {
            ask(answers, InstallOptions.WALLET_ZIP_OPTION, "PROMPT_WALLET_ZIP", null);
            ask(answers, InstallOptions.WALLET_SERVICE_NAME_OPTION, "PROMPT_WALLET_SERVICE_NAME", null);
        } else {
            // The default choice follows what is already known: a custom URL wins over a TNS
            // alias, and neither gives BASIC. For example, a TNS alias in the existing settings
            // and no custom URL anywhere offers "2".
            final String connectionType = Prompt.builder()
                .headingInstruction(from("PROMPT_CONNECTION_TYPE_CHOICES"))
                .instruction(from("PROMPT_CONNECTION_TYPE"))
                .build()
                .prompt(console, defaultValue(InstallOptions.DB_CUSTOM_URL_OPTION, null) != null ? CUSTOM_URL
                               : defaultValue(InstallOptions.DB_TNS_ALIAS_OPTION, null) != null ? TNS : BASIC);
            if (TNS.equals(connectionType)) {
                // The fallback "." is stored by ask as an absolute, normalised path, like any
                // folder typed in.
                ask(answers, InstallOptions.DB_TNS_DIR_OPTION, "PROMPT_DB_TNS_DIR", ".");
                ask(answers, InstallOptions.DB_TNS_ALIAS_OPTION, "PROMPT_DB_TNS_ALIAS", null);
            } else if (CUSTOM_URL.equals(connectionType)) {
                ask(answers, InstallOptions.DB_CUSTOM_URL_OPTION, "PROMPT_DB_CUSTOM_URL", null);
            } else {
                ask(answers, InstallOptions.DB_HOSTNAME_OPTION, "PROMPT_DB_HOSTNAME", "localhost");
                final String port = ask(answers, InstallOptions.DB_PORT_OPTION, "PROMPT_DB_PORT", "1521");
                // Only digits pass, and an empty answer fails the match too. For example, "15x21"
                // throws ERR_INVALID_PORT before the service name is asked.
                if (!port.matches("\\d+")) {
                    throw new InstallerException(InstallCommandLineMessages.format("ERR_INVALID_PORT", port));
                }
                ask(answers, InstallOptions.DB_SERVICENAME_OPTION, "PROMPT_DB_SERVICENAME", null);
            }
        }
        // The answer is returned even when empty and not stored, so password can see that no
        // administrator was named.
        final String admin = ask(answers, InstallOptions.ADMIN_USER_OPTION, "PROMPT_ADMIN_USER", null);
        password(answers, admin, InstallNonInteractive.ADMIN_PASSWORD);
        final String user = ask(answers, InstallOptions.DB_USER_OPTION, "PROMPT_DB_USER", null);
        password(answers, user, OracleDataSources.PASSWORD);
        ask(answers, InstallOptions.GATEWAY_USER_OPTION, "PROMPT_GATEWAY_USER", null);
        return answers.build();
    }

    /*
     * Asks for the setting of the option; a non-empty answer is kept (a path as an absolute one).
     */
    private String ask(ImmutableMap.Builder<String, String> answers, String option, String prompt, String fallback) throws IOException {
        // The default comes from defaultValue. An empty answer is not stored, which leaves that
        // setting absent from the result.
        String answer = Prompt.builder().instruction(from(prompt)).build().prompt(console, defaultValue(option, fallback));
        if (!answer.isEmpty()) {
            // Every option asked in this class has an entry in SETTINGS, so the key is never null
            // here. value turns the TNS folder and wallet zip into absolute paths.
            answers.add(InstallNonInteractive.SETTINGS.get(option), InstallNonInteractive.value(option, answer));
        }
        return answer;
    }

    /**
     * The password prompt offers no default. An empty password is left out, so the key is missing
     * rather than empty.
     */
    private void password(ImmutableMap.Builder<String, String> answers, String user, String key) throws IOException {
        if (!user.isEmpty()) {
            final String password = Prompt.builder()
                .instruction(from("PROMPT_DB_PASSWORD", user), Prompt.Type.TRANSIENT_PASSWORD)
                .build()
                .prompt(console);
            if (!password.isEmpty()) {
                answers.add(key, password);
            }
        }
    }

    /**
     * A command-line value wins over an existing setting, which wins over the fallback. For
     * example, with no host option and an existing host "db1", "db1" is offered; with neither,
     * "localhost".
     */
    private String defaultValue(String option, String fallback) {
        final String given = cmdOptions.get(option);
        final ConfigurationSetting existing = settings.get(InstallNonInteractive.SETTINGS.get(option));
        return given != null ? given : existing != null ? existing.value() : fallback;
    }

    public static Builder builder(CommandConsole console, CommandLineLog log, StandaloneProvider standaloneProvider) throws IOException {
        // The check runs before any builder exists, so no InstallPrompts can hold a null console.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.getString("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final CommandLineLog log;
        private Map<String, String> cmdOptions;
        private Map<String, ConfigurationSetting> settings;
        private InstallType installType = InstallType.INSTALL;

        Builder(CommandConsole console, CommandLineLog log) {
            this.console = console;
            this.log = log;
        }

        /**
         * The command-line options, keyed by option name, which serve only as default answers.
         */
        public Builder defaultValues(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        /**
         * @param settings the settings of an existing installation, or null for a new one
         */
        public Builder settings(Map<String, ConfigurationSetting> settings) {
            this.settings = settings;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }

        public InstallPrompts build() {
            // Maps left unset become empty, so defaultValue never reads a null map; installType
            // stays INSTALL unless set.
            return new InstallPrompts(console, log, cmdOptions == null ? Maps.empty() : cmdOptions,
                                      settings == null ? Maps.empty() : settings, installType);
        }
    }
}
