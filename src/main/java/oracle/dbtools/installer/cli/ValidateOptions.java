/*
 * A builder takes the log and the option map, keyed by option name, where presence alone counts as
 * given; an unset map becomes empty. isValidOptions runs its checks in a fixed order and throws
 * the first failure, logged through invalid, as an InstallerException. It has no false return, so
 * reaching the end means every check passed.
 */
package oracle.dbtools.installer.cli;

import static oracle.dbtools.installer.cli.InstallOptions.BASIC_CONN_OPTIONS;
import static oracle.dbtools.installer.cli.InstallOptions.CONNECTION_OPTIONS;
import static oracle.dbtools.installer.cli.InstallOptions.CUSTOM_URL_CONN_OPTIONS;
import static oracle.dbtools.installer.cli.InstallOptions.TNS_CONN_OPTIONS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;

/**
 * Checks that the install options given on the command line fit together: one kind of database connection
 * (host, port and service name or SID; a TNS alias; a custom URL; a wallet), with what that kind needs.
 */
public class ValidateOptions {

    /**
     * The wallet kind defined here, while the other connection kinds come from InstallOptions.
     */
    private static final Set<String> WALLET_CONN_OPTIONS = Set.of(InstallOptions.WALLET_ZIP_OPTION, InstallOptions.WALLET_SERVICE_NAME_OPTION);

    private final CommandLineLog log;
    private final Map<String, String> options;

    private ValidateOptions(CommandLineLog log, Map<String, String> options) {
        this.log = log;
        this.options = options;
    }

    /**
     * @return true if the options fit together
     * @throws InstallerException telling which options do not fit
     */
    public boolean isValidOptions() throws Exception {
        final List<String> kinds = new ArrayList<>();
        // Each kind counts once if any of its options is given, and is recorded as the list of its
        // given options.
        for (Set<String> kind : List.of(BASIC_CONN_OPTIONS, TNS_CONN_OPTIONS, CUSTOM_URL_CONN_OPTIONS, WALLET_CONN_OPTIONS)) {
            if (given(kind)) {
                kinds.add(names(kind));
            }
        }
        // Options from two kinds conflict, and the message lists the given options of each kind,
        // joined with commas.
        if (kinds.size() > 1) {
            throw invalid("ERR_CONFLICTING_OPTIONS", String.join(", ", kinds));
        }
        // A pool option rules out every connection option, whatever kind they belong to.
        if (options.containsKey(InstallOptions.DB_POOL_OPTION) && given(CONNECTION_OPTIONS)) {
            throw invalid("ERR_CONFLICTING_OPTIONS", "--" + InstallOptions.DB_POOL_OPTION + ", " + names(CONNECTION_OPTIONS));
        }
        if (options.containsKey(InstallOptions.DB_SID_OPTION) && options.containsKey(InstallOptions.DB_SERVICENAME_OPTION)) {
            throw invalid("ERR_CONFLICTING_OPTIONS", "--" + InstallOptions.DB_SID_OPTION + ", --" + InstallOptions.DB_SERVICENAME_OPTION);
        }
        // A basic connection needs a SID or a service name; the message suggests the service name.
        if (given(BASIC_CONN_OPTIONS) && !options.containsKey(InstallOptions.DB_SID_OPTION) && !options.containsKey(InstallOptions.DB_SERVICENAME_OPTION)) {
            throw invalid("ERR_MISSING_OPTION", names(BASIC_CONN_OPTIONS), "--" + InstallOptions.DB_SERVICENAME_OPTION);
        }
        // Each pair is checked both ways, so either half alone fails and names the missing other
        // half.
        requires(InstallOptions.DB_TNS_ALIAS_OPTION, InstallOptions.DB_TNS_DIR_OPTION);
        requires(InstallOptions.DB_TNS_DIR_OPTION, InstallOptions.DB_TNS_ALIAS_OPTION);
        requires(InstallOptions.WALLET_ZIP_OPTION, InstallOptions.WALLET_SERVICE_NAME_OPTION);
        requires(InstallOptions.WALLET_SERVICE_NAME_OPTION, InstallOptions.WALLET_ZIP_OPTION);
        return true;
    }

    private void requires(String option, String required) throws InstallerException {
        if (options.containsKey(option) && !options.containsKey(required)) {
            throw invalid("ERR_MISSING_OPTION", "--" + option, "--" + required);
        }
    }

    private boolean given(Set<String> kind) {
        // True if at least one option of the set is present; an empty set is never given.
        return kind.stream().anyMatch(options::containsKey);
    }

    private String names(Set<String> kind) {
        final List<String> names = new ArrayList<>();
        // Only the options actually given are named, in the set's iteration order.
        for (String option : kind) {
            if (options.containsKey(option)) {
                names.add("--" + option);
            }
        }
        return String.join(", ", names);
    }

    /**
     * The exception is returned, not thrown, so callers write throw invalid(...), and the message
     * is logged first.
     */
    private InstallerException invalid(String key, Object... args) {
        final String message = InstallCommandLineMessages.format(key, args);
        log.fine("ValidateOptions: " + message);
        return new InstallerException(message);
    }

    public static Builder builder(CommandLineLog log) {
        return new Builder(log);
    }

    public static class Builder {
        private final CommandLineLog log;
        private Map<String, String> options;

        Builder(CommandLineLog log) {
            this.log = log;
        }

        public Builder options(Map<String, String> options) {
            this.options = options;
            return this;
        }

        public ValidateOptions build() {
            return new ValidateOptions(log, options == null ? Maps.empty() : options);
        }
    }
}
