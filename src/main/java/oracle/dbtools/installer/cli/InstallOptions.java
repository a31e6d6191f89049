package oracle.dbtools.installer.cli;

import static oracle.dbtools.cmdline.OptionArguments.DB_POOL;
import static oracle.dbtools.cmdline.OptionArguments.DB_URL;
import static oracle.dbtools.cmdline.OptionArguments.FOLDER;
import static oracle.dbtools.cmdline.OptionArguments.GATEWAY_MODE;
import static oracle.dbtools.cmdline.OptionArguments.INT;
import static oracle.dbtools.cmdline.OptionArguments.LIST;
import static oracle.dbtools.cmdline.OptionArguments.STRING;
import static oracle.dbtools.common.immutables.Immutables.sets;
import static oracle.dbtools.common.util.Iterables.iterable;
import static oracle.dbtools.installer.cli.InstallCommandLineMessages.from;

import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.installer.api.InstallType;

/**
 * Registers command line options per InstallType. The name constants and the sets built from them
 * are shared by all types; only the registration differs.
 */
public class InstallOptions {

    private final InstallType installType;

    /**
     * Instances come from builder(), which carries only the install type.
     */
    private InstallOptions(final InstallType installType) {
        this.installType = installType;
    }

    /**
     * Mutates the given definition and returns nothing. A null installType makes the switch throw
     * NullPointerException.
     */
    public void getOptions(final Definition definition) {

      switch (installType) {
      case INSTALL:
        installOptions(definition);
        break;
      case INSTALL_ADB:
        adbOptions(definition);
        break;
      case INSTALL_REPAIR:
        repairOptions(definition);
        break;
      case UNINSTALL:
        uninstallOptions(definition);
        break;
      // Any other install type leaves the definition unchanged.
      default:

      }
    }

    /**
     * INSTALL registers main, install specific and PDB options. Only INSTALL registers the install
     * specific ones, such as db-user, gateway-user, gateway-mode, config-only and the tablespace
     * options.
     */
    private void installOptions(final Definition definition) {
      // Main options
      mainOptions(definition);

      // Install Specific options
      installSpecificOptions(definition);

      // PDB Options
      pdbOptions(definition);
    }

    /**
     * REPAIR registers the main and PDB options but none of the install specific ones.
     */
    private void repairOptions(final Definition definition) {
      // Main options
      mainOptions(definition);


      // PDB Options
      pdbOptions(definition);
    }

    /**
     * UNINSTALL registers the main options plus force and three PDB options; pdb-skip-closed and
     * pdb-skip-readonly are not registered for it.
     */
    private void uninstallOptions(final Definition definition) {
      // Main options
      mainOptions(definition);

      uninstallSpecificOptions(definition);
    }


    /**
     * INSTALL_ADB does not use mainOptions. It repeats admin-user, db-pool, interactive,
     * log-folder and password-stdin with the same descriptions, so edits to those must be made in
     * both places. It has no host, port, service name, SID, TNS, custom URL or bequeath options
     * and adds the wallet zip and wallet service name instead.
     */
    private void adbOptions(final Definition definition) {

      // Admin User option
      definition
      .option(Option.builder(ADMIN_USER_OPTION, from("DESCRIP_ADMIN_USER_OPTION"), STRING))

      // DB_POOL
      .option(Option.builder(DB_POOL_OPTION, from("DESCRIP_DB_POOL_OPTION"), DB_POOL))

      // DB User
      .option(Option.builder(DB_USER_OPTION, from("DESCRIP_DB_USER_OPTION"), STRING))

      // Gateway Users
      .option(Option.builder(GATEWAY_USER_OPTION, from("DESCRIP_GATEWAY_USER_OPTION"), STRING))

      // Interactive Prompts Flag (has alias i)
      .option(Option.builder(INTERACTIVE_OPTION, from("DESCRIP_INTERACTIVE_OPTION")).abbrev(GLOBAL_INTERACTIVE_OPTION))

      // Log Folder
      .option(Option.builder(LOG_FOLDER_OPTION, from("DESCRIP_LOG_FOLDER_OPTION"), FOLDER))

      // Password from stdin flag
      .option(Option.builder(PASSWORD_STDIN_OPTION, from("DESCRIP_PASSWORD_STDIN_OPTION")))

      // Prompt for admin password
      .option(Option.builder(PROMPT_PASSWORD, from("DESCRIP_PROMPT_PASSWORD")))

      .option(Option.builder(WALLET_SERVICE_NAME_OPTION, from("DESCRIP_WALLET_SERVICE_NAME_OPTION"), STRING))

      // Wallet zip location
      .option(Option.builder(WALLET_ZIP_OPTION, from("DESCRIP_WALLET_ZIP_OPTION"), FOLDER))
      ;

    }

    /**
     * Shared by INSTALL, INSTALL_REPAIR and UNINSTALL. It registers the pool, basic, TNS and
     * custom URL connection options side by side; any exclusivity between them is not checked
     * here.
     */
    private void mainOptions(final Definition definition) {

      // ADMIN User option
      definition
      .option(Option.builder(ADMIN_USER_OPTION, from("DESCRIP_ADMIN_USER_OPTION"), STRING))

      // Bequeath Connect
      .option(Option.builder(BEQUEATH_CONNECT_OPTION, from("DESCRIP_BEQUEATH_CONNECT_OPTION")))

      // DB_POOL
      .option(Option.builder(DB_POOL_OPTION, from("DESCRIP_DB_POOL_OPTION"), DB_POOL))

      // DB CUSTOM URL
      .option(Option.builder(DB_CUSTOM_URL_OPTION, from("DESCRIP_DB_CUSTOM_URL_OPTION"), DB_URL))

      // DB Hostname
      .option(Option.builder(DB_HOSTNAME_OPTION, from("DESCRIP_DB_HOSTNAME_OPTION"), STRING))

      // DB Port
      .option(Option.builder(DB_PORT_OPTION, from("DESCRIP_DB_PORT_OPTION"), INT))

      // DB SERVICENAME
      .option(Option.builder(DB_SERVICENAME_OPTION, from("DESCRIP_DB_SERVICENAME_OPTION"), STRING))

      // DB SID
      .option(Option.builder(DB_SID_OPTION, from("DESCRIP_DB_SID_OPTION"), STRING))

      // TNS ALIAS
      .option(Option.builder(DB_TNS_ALIAS_OPTION, from("DESCRIP_DB_TNS_ALIAS_OPTION"), STRING))

      // TNS DIRECTORY LOCATION
      .option(Option.builder(DB_TNS_DIR_OPTION, from("DESCRIP_DB_TNS_DIR_OPTION"), FOLDER))

      // Interactive Prompts Flag (has alias i)
      .option(Option.builder(INTERACTIVE_OPTION, from("DESCRIP_INTERACTIVE_OPTION")).abbrev(GLOBAL_INTERACTIVE_OPTION))

      // LOCAL PROXY USER
      .option(Option.builder(LOCAL_PROXY_USER_OPTION, from("DESCRIP_LOCAL_PROXY_USER_OPTION")))

      // Log Folder
      .option(Option.builder(LOG_FOLDER_OPTION, from("DESCRIP_LOG_FOLDER_OPTION"), FOLDER))

      // Password from stdin flag
      .option(Option.builder(PASSWORD_STDIN_OPTION, from("DESCRIP_PASSWORD_STDIN_OPTION")))
      ;
    }

    /**
     * Only INSTALL calls this. The legacy context and legacy config options are registered
     * together and both come from this method alone.
     */
    private void installSpecificOptions(final Definition definition) {

      // Config Only flag
      definition.option(Option.builder(CONFIG_ONLY_OPTION, from("DESCRIP_CONFIG_ONLY_OPTION")))

      // DB Only flag
      .option(Option.builder(DB_ONLY_OPTION, from("DESCRIP_DB_ONLY_OPTION")))

      // DB User
      .option(Option.builder(DB_USER_OPTION, from("DESCRIP_DB_USER_OPTION"), STRING))

      // Gateway Users
      .option(Option.builder(GATEWAY_USER_OPTION, from("DESCRIP_GATEWAY_USER_OPTION"), STRING))

      // Gateway Mode
      .option(Option.builder(GATEWAY_MODE_OPTION, from("DESCRIP_GATEWAY_MODE_OPTION"), GATEWAY_MODE))

      // Migrate proxy user (legacy configurations context and configuration source directory)
      .option(Option.builder(LEGACY_CONTEXT_OPTION, from("DESCRIP_MIGRATE_CONTEXT_OPTION"), STRING))
      .option(Option.builder(LEGACY_CONFIG_OPTION, from("DESCRIP_MIGRATE_SOURCE_CONFIG_OPTION"), FOLDER))

      // Prompt for passwords
      .option(Option.builder(PROMPT_PASSWORD, from("DESCRIP_PROMPT_PASSWORD")))

      // Proxy User
      .option(Option.builder(PROXY_USER_OPTION, from("DESCRIP_PROXY_USER_OPTION")))

      // Proxy User Tablespace
      .option(Option.builder(PROXY_USER_TABLESPACE_OPTION, from("DESCRIP_PROXY_USER_TABLESPACE_OPTION"), STRING))

      // Proxy User Temporary Tablespace
      .option(Option.builder(PROXY_USER_TEMP_TABLESPACE_OPTION, from("DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION"), STRING))

      // Schema Tablespace
      .option(Option.builder(SCHEMA_TABLESPACE_OPTION, from("DESCRIP_SCHEMA_TABLESPACE_OPTION"), STRING))

      // Schema Temporary Tablespace
      .option(Option.builder(SCHEMA_TEMP_TABLESPACE_OPTION, from("DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION"), STRING))
      ;
    }

    /**
     * Repeats three entries of pdbOptions with the same descriptions; keep the two in step when
     * changing a PDB option.
     */
    private void uninstallSpecificOptions(final Definition definition) {

      definition
      // Force Flag
      .option(Option.builder(FORCE_OPTION, from("DESCRIP_FORCE_OPTION")))

      // PDB EXCLUDE
      .option(Option.builder(PDB_EXCLUDE_OPTION, from("DESCRIP_PDB_EXCLUDE_OPTION"), LIST))

      // PDB OPEN ALL
      .option(Option.builder(PDB_OPEN_READWRITE_ALL_OPTION, from("DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION")))

      // PDB OPEN READWRITE
      .option(Option.builder(PDB_OPEN_READWRITE_OPTION, from("DESCRIP_PDB_OPEN_READWRITE_OPTION"), LIST))
      ;
    }


    /**
     * Used by INSTALL and INSTALL_REPAIR. PDB_OPTIONS also names local-proxy-user, which
     * mainOptions registers, not this method.
     */
    private void pdbOptions(final Definition definition) {
      definition
      // PDB EXCLUDE
      .option(Option.builder(PDB_EXCLUDE_OPTION, from("DESCRIP_PDB_EXCLUDE_OPTION"), LIST))

      // PDB OPEN ALL
      .option(Option.builder(PDB_OPEN_READWRITE_ALL_OPTION, from("DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION")))

      // PDB OPEN READWRITE
      .option(Option.builder(PDB_OPEN_READWRITE_OPTION, from("DESCRIP_PDB_OPEN_READWRITE_OPTION"), LIST))

      // PDB SKIP CLOSED
      .option(Option.builder(PDB_SKIP_CLOSED_OPTION, from("DESCRIP_PDB_SKIP_CLOSED_OPTION")))

      // PDB SKIP READONLY
      .option(Option.builder(PDB_SKIP_READONLY_OPTION, from("DESCRIP_PDB_SKIP_READONLY_OPTION")));
    }

  /**
   * Option to specify the administrator user for repository installs.
   */
  public static final String ADMIN_USER_OPTION = "admin-user";

  /**
   * Option to bequeath connect for repository installs.
   */
  public static final String BEQUEATH_CONNECT_OPTION = "bequeath-connect";

  /**
   * Option to specify the location for the config file.
   */
  public static final String CONFIG = "config";

  /**
   * Option to specify that only the configuration should be stored (no storing to the database).
   */
  public static final String CONFIG_ONLY_OPTION = "config-only";

  /**
   * Option to specify that only the database should be updated (no storing to the configuration file).
   */
  public static final String DB_ONLY_OPTION = "db-only";

  /**
   * Option to specify the name of the database connection pool to use for repository install.
   * This is exclusive of the various database connection details. (hostname, port, etc.)
   */
  public static final String DB_POOL_OPTION = "db-pool";

  /**
   * Option to specify a database JDBC URL for repository installs. This is exclusive of the database host, port, and servicename options.
   */
  public static final String DB_CUSTOM_URL_OPTION = "db-custom-url";

  /**
   * Option to specify the database host name for repository installs.
   */
  public static final String DB_HOSTNAME_OPTION = "db-hostname";

  /**
   * Option to specify the database port for repository installs.
   */
  public static final String DB_PORT_OPTION = "db-port";

  /**
   * Option to specify the database service name for repository installs.
   */
  public static final String DB_SERVICENAME_OPTION = "db-servicename";

  /**
   * Option to specify the database SID name for repository installs.
   */
  public static final String DB_SID_OPTION = "db-sid";

  /**
   * Option to specify the database TNS ALIAS name for repository installs.
   */
  public static final String DB_TNS_ALIAS_OPTION = "db-tns-alias";

  /**
   * Option to specify the location of the directory of the tns configuration files.
   */
  public static final String DB_TNS_DIR_OPTION = "db-tns-dir";

  /**
   * Option to specify the database user.
   */
  public static final String DB_USER_OPTION = "db-user";


  /**
   * Option to force Uninstall.
   */
  public static final String FORCE_OPTION = "force";

  /**
   * Option to indicate gateway user for repository installs.
   */
  public static final String GATEWAY_USER_OPTION = "gateway-user";
  
  /**
   * Option to indicate gateway mode for repository installs.
   */
  public static final String GATEWAY_MODE_OPTION = "gateway-mode";

  /**
   * Global Option to use the interactive prompts.
   */
  public static final String GLOBAL_INTERACTIVE_OPTION = "i";

  /**
   * Option for the local proxy user.
   */
  public static final String LOCAL_PROXY_USER_OPTION = "local-proxy-user";

  /**
   * Global Option to use the interactive prompts.
   */
  public static final String INTERACTIVE_OPTION = "interactive";

  /**
   * Log Folder Option.
   */
  public static final String LOG_FOLDER_OPTION = "log-folder";

  /**
   * Legacy context to migrate
   */
  public static final String LEGACY_CONTEXT_OPTION = "legacy-context";
  /**
   * Legacy configuration to migrate
   */
  public static final String LEGACY_CONFIG_OPTION = "legacy-config";

  /**
   * Option to read the database password from standard input instead of a command line argument.
   */
  public static final String PASSWORD_STDIN_OPTION = "password-stdin";

  /**
   * Option to exclude a comma separated list of PDBs (wildcards allowed) from processing.
   */
  public static final String PDB_EXCLUDE_OPTION = "pdb-exclude";

  /**
   * Option to open all read only PDBs in read/write mode.
   */
  public static final String PDB_OPEN_READWRITE_ALL_OPTION = "pdb-open-readwrite-all";

  /**
   * Option to open a list or PDB in read write mode that are currently in readonly mode for an upgrade.
   */
  public static final String PDB_OPEN_READWRITE_OPTION = "pdb-open-readwrite";

  /**
   * Option to specify whether closed PDBs should be skipped.
   */
  public static final String PDB_SKIP_CLOSED_OPTION = "pdb-skip-closed";

  /**
   * Option to specify whether read only PDBs should be skipped.
   */
  public static final String PDB_SKIP_READONLY_OPTION = "pdb-skip-readonly";

  /**
   * Option to allow prompting of passwords
   */
  public static final String PROMPT_PASSWORD = "prompt-password";

  /**
   * Option to specify the proxy user name for repository installs.
   * <br/>
   * @see #PASSWORD_STDIN_OPTION
   * @see #PROMPT_PASSWORD
   */
  public static final String PROXY_USER_OPTION = "proxy-user";

  /**
   * Option to specify the proxy user tablespace for repository installs.
   */
  public static final String PROXY_USER_TABLESPACE_OPTION = "proxy-user-tablespace";

  /**
   * Option to specify the proxy user temporary tablespace for repository installs.
   */
  public static final String PROXY_USER_TEMP_TABLESPACE_OPTION = "proxy-user-temp-tablespace";

  /**
   * Option to specify the schema tablespace for repository installs.
   */
  public static final String SCHEMA_TABLESPACE_OPTION = "schema-tablespace";

  /**
   * Option to specify the schema temporary tablespace for repository installs.
   */
  public static final String SCHEMA_TEMP_TABLESPACE_OPTION = "schema-temp-tablespace";

  /**
   * Wallet zip
   */
  public static final String WALLET_ZIP_OPTION = "wallet";

  /**
   * Service name to use from the wallet.
   */
  public static final String WALLET_SERVICE_NAME_OPTION = "wallet-service-name";

  /**
   * Union of the names registered for every install type, plus CONFIG, which no method of this
   * class registers. A new option needs a constant, a registration in the right method and an
   * entry here.
   */
  public static final Set<String> OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
      ADMIN_USER_OPTION,
      BEQUEATH_CONNECT_OPTION,
      CONFIG,
      CONFIG_ONLY_OPTION,
      DB_CUSTOM_URL_OPTION,
      DB_HOSTNAME_OPTION,
      DB_ONLY_OPTION,
      DB_POOL_OPTION,
      DB_PORT_OPTION,
      DB_SERVICENAME_OPTION,
      DB_SID_OPTION,
      DB_TNS_ALIAS_OPTION,
      DB_TNS_DIR_OPTION,
      DB_USER_OPTION,
      FORCE_OPTION,
      GATEWAY_USER_OPTION,
      GATEWAY_MODE_OPTION,
      GLOBAL_INTERACTIVE_OPTION,
      INTERACTIVE_OPTION,
      LEGACY_CONTEXT_OPTION,
      LEGACY_CONFIG_OPTION,
      LOCAL_PROXY_USER_OPTION,
      LOG_FOLDER_OPTION,
      PASSWORD_STDIN_OPTION,
      PDB_EXCLUDE_OPTION,
      PDB_OPEN_READWRITE_ALL_OPTION,
      PDB_OPEN_READWRITE_OPTION,
      PDB_SKIP_CLOSED_OPTION,
      PDB_SKIP_READONLY_OPTION,
      PROMPT_PASSWORD,
      PROXY_USER_OPTION,
      PROXY_USER_TABLESPACE_OPTION,
      PROXY_USER_TEMP_TABLESPACE_OPTION,
      SCHEMA_TABLESPACE_OPTION,
      SCHEMA_TEMP_TABLESPACE_OPTION,
      WALLET_ZIP_OPTION,
      WALLET_SERVICE_NAME_OPTION
      ))
      .build();

  /**
   * Options that describe the database connection.
   */
  public static final Set<String> CONNECTION_OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
        DB_HOSTNAME_OPTION,
        DB_PORT_OPTION,
        DB_SERVICENAME_OPTION,
        DB_SID_OPTION,
        DB_TNS_ALIAS_OPTION,
        DB_TNS_DIR_OPTION,
        DB_CUSTOM_URL_OPTION
      ))
      .build();

  /**
   * Options for a basic (host, port, service name or SID) database connection.
   */
  public static final Set<String> BASIC_CONN_OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
        DB_HOSTNAME_OPTION,
        DB_PORT_OPTION,
        DB_SERVICENAME_OPTION,
        DB_SID_OPTION
      ))
      .build();

  /**
   * Options for a TNS database connection.
   */
  public static final Set<String> TNS_CONN_OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
        DB_TNS_ALIAS_OPTION,
        DB_TNS_DIR_OPTION
      ))
      .build();

  /**
   * Options for a custom JDBC URL database connection.
   */
  public static final Set<String> CUSTOM_URL_CONN_OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
        DB_CUSTOM_URL_OPTION
        ))
      .build();

  /**
   * Unlike pdbOptions, this set also includes local-proxy-user.
   */
  public static final Set<String> PDB_OPTIONS = sets()
      .<String>builder()
      .add(
        iterable(
        LOCAL_PROXY_USER_OPTION,
        PDB_EXCLUDE_OPTION,
        PDB_OPEN_READWRITE_ALL_OPTION,
        PDB_OPEN_READWRITE_OPTION,
        PDB_SKIP_CLOSED_OPTION,
        PDB_SKIP_READONLY_OPTION
      ))
      .build();

    /**
     * The type is not checked here; a null type only fails later, when getOptions switches on it.
     */
    public static Builder builder(final InstallType installType) {
        return new Builder(installType);
    }

    /**
     * Holds only the install type; each build() returns a new InstallOptions.
     */
    public static class Builder {
        private final InstallType installType;

        Builder(final InstallType installType) {
            this.installType = installType;
        }

        public InstallOptions build() {
            return new InstallOptions(installType);
        }

    }
}
