/*
 * Collects ADB database details for the installer by logging in as an admin user and running a
 * single anonymous PL/SQL block. The builder creates an instance holding a console and log.
 * adbParameters starts a login loop that uses the map's credentials first and, in interactive
 * mode, prompts again after a bad password. Once connected, retrieveAdbInfo binds the runtime and
 * gateway user names, reads fourteen OUT values, and returns a new map. That map holds the input
 * settings plus derived keys such as version, container, APEX and user process types.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.CloudConnect;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * For ADB Set up
 * Admin information
 *
 */
public class AdbSetup {

	/**
	 * Optional; retrieveAdbInfo skips its progress message when this is null.
	 */
	private final CommandConsole console;
	private final Log log;

	/**
	 * Placeholder order is fixed. Positions 1 and 2 are the runtime and gateway user names, and
	 * positions 3 to 16 are the OUT assignments at the end of the block, matching the register and
	 * get indexes in retrieveAdbInfo. The version query uses version_full with fetch first on
	 * release 18 or later, otherwise version with rownum. The db_domain is read only in CDB$ROOT.
	 * The schema version stays 'UNKNOWN' unless an ORDS_METADATA user exists. Errors while reading
	 * the APEX release or image prefix are swallowed, so those outputs keep their initial values.
	 */
	private static final String ADB_INFO_SQL = "declare \n"
			+ "      c_runtime_user constant varchar2(200) := ?;  \n"
			+ "      c_gateway_user constant varchar2(200) := ?;  \n"
			+ "      c_ords_schema constant varchar2(200)  := 'ORDS_METADATA';  \n"
			//Text in constants to check the database version
			//@formatter:off
			  + "      c_select_prod constant varchar2(50) := 'select product, ';  \n"              
	                + "      c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where product like ''Oracle Database%'' ';  \n"
	                + "      c_fetch_row constant varchar2(50) := 'fetch first 1 rows only';   \n"     
	                + "      c_row_num constant varchar2(50) := 'and rownum = 1';   \n"     
			  + "      c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n" 
			  + "                                                      c_select_prod || 'version_full' || c_from_prod_comp_ver || c_fetch_row  \n"
			  + "                                                    else   \n" 
		          + "                                                      c_select_prod || 'version' || c_from_prod_comp_ver || c_row_num   \n"                
		          + "                                                    end;    \n"   
			//@formatter:on
			+ "      l_db_product varchar2(100);  \n" 
			+ "      l_db_version varchar2(50);   \n"
			+ "      l_db_name varchar2(255);     \n"            
			+ "      l_schema_version varchar2(30) := 'UNKNOWN';    \n"
			+ "      l_ords_schema varchar2(255) := null;   \n"
			+ "      l_common_runtime_user varchar2(30) := 'NO';   \n"                  
			+ "      l_common_ords_schema varchar2(30) := 'NO';   \n"
			+ "      l_gateway_user varchar2(255) := null;   \n"
			+ "      l_runtime_user varchar2(255) := null;   \n"
			+ "      l_apex_schema varchar2(255) := null;   \n"
			+ "      l_is_root varchar2(30) := 'NO';  \n"
			+ "      l_db_domain varchar2(4000) := '';  \n"
			+ "      l_apex_version varchar2(100) := '';   \n"
			+ "      l_apex_image_prefix varchar2(2000) := '';   \n"
			+ "   begin   \n"
			+ "         if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then   \n"
			+ "            l_is_root := 'YES';  \n"
			+ "            -- check if the db_domain name exists  \n"
		    + "            for r in (select value from v$parameter where lower(name) = 'db_domain')  \n"
		    + "            loop  \n"
		    + "              l_db_domain := r.value;  \n"
		   	+ "            end loop;  \n"
			+ "         end if;   \n"
			+ "         l_db_name := sys_context('USERENV','CON_NAME');   \n"
			+ "         -- Check if the ords schema and ords public user are common users   \n"
			+ "         for c1 in (select username, common from sys.dba_users   \n"
			+ "                    where username in (c_ords_schema, c_runtime_user, c_gateway_user))   \n"
			+ "         loop   \n"
			+ "           if (c1.username = c_ords_schema) then   \n"
			+ "             l_common_ords_schema := c1.common;   \n"
			+ "             l_ords_schema := c1.username;   \n"
			+ "           elsif (c1.username = c_runtime_user) then   \n"
			+ "             l_common_runtime_user := c1.common;   \n"
			+ "             l_runtime_user := c1.username;   \n"
			+ "           elsif (c1.username = c_gateway_user) then   \n"
			+ "             l_gateway_user := c1.username;   \n"
			+ "           end if;   \n"
			+ "         end loop;   \n"
			+ "      if (l_ords_schema is not null) and (length(l_ords_schema) > 0) then  \n"
			+ "        execute immediate 'select ords_admin.installed_version from dual' into l_schema_version;   \n"
			+ "      end if;  \n"
			+ "      begin    \n"
			+ "      -- Get the APEX Release   \n"
			+ "      execute immediate 'select version_no from apex_release' into l_apex_version;   \n"
			+ "      exception   \n"
			+ "        when others then   \n"
			+ "         null;   \n"
			+ "      end;  \n"
			+ "      for c1 in (select owner from sys.dba_objects  \n"
			+ "          where object_name = 'APEX_RELEASE' and object_type = 'VIEW' AND OWNER LIKE 'APEX_%') loop  \n"
			+ "                l_apex_schema:= c1.owner;  \n"
			+ "      end loop;  \n"
			+ "      begin  \n"
			+ "        execute immediate  ' select value from ' || dbms_assert.enquote_name(l_apex_schema, false) || '.APEX_INSTANCE_PARAMETERS WHERE NAME = ''IMAGE_PREFIX''' into l_apex_image_prefix;  \n"
			+ "      exception  \n"
			+ "       when others then  \n"
			+ "          null;  \n"
			+ "      end;  \n"
			+ "      -- database version  \n" // Use one query to get product and version to avoid accessing the product_component_version view twice
			+ "      execute immediate c_select_ver_query into l_db_product, l_db_version;     \n"
			+ "      ? := l_is_root;  \n"
			+ "      ? := l_schema_version;   \n"
			+ "      ? := l_ords_schema;   \n"
			+ "      ? := l_common_ords_schema;  \n"
			+ "      ? := l_runtime_user;   \n"
			+ "      ? := l_common_runtime_user;   \n"
			+ "      ? := l_gateway_user;   \n"
			+ "      ? := l_apex_version;   \n"
			+ "      ? := l_db_product;   \n"
			+ "      ? := l_db_version;   \n"
			+ "      ? := l_db_name;   \n"
			+ "      ? := l_db_domain;  \n"
			+ "      ? := l_apex_image_prefix;  \n"
			+ "      ? := sys.dbms_db_version.version; \n"
			+ "   end;     \n"; // END ADB_INFO_SQL

	/*
	 * constants, values for the map
	 */
	private static final String IS_ROOT_KEY = "key.isRoot";

	/**
	 * Constructor
	 * 
	 * @param console
	 * @param log
	 */
	private AdbSetup(CommandConsole console, Log log) {
		this.console = console;
		this.log = log;
	}

	/**
	 * ADB settings
	 * 
	 * @param installParams install settings
	 * @throws Exception
	 */
	public Map<String,String> adbParameters(Map<String,String> installParams, boolean showConnectMsg) throws Exception {
		// Delegates with no Configuration; the admin credentials come from sys.user and
		// sys.password in installParams.
		return adminGetParameters(installParams, null, showConnectMsg);
	}

	/**
	 * Allows at most three login attempts. The first uses the map's credentials. In interactive
	 * mode, each ORA-01017 failure adds one to totalInvalidPwd and prompts again, so failures move
	 * it 0 to 1 and then 1 to 2. A third failure is not retried because 2+1 > 2. Any other
	 * failure, and any failure in non-interactive mode, ends in an InstallerException.
	 */
	private Map<String,String> adminGetParameters(Map<String,String> installParams, Configuration conf, boolean showConnectMsg) throws Exception {
		// Copies installParams into a new map, which is the source for connection settings and the
		// base of the result.
		Map<String,String> connParams = Immutables.maps().builder().add(installParams).build();
		Map<String,String> schemaParams = null;

		int totalInvalidPwd = 0;
		boolean connected = false;
		// Decides whether a failed login may be retried with prompted credentials.
		boolean interactive = InstallUtils.isInteractiveMode(connParams);
        Prompt adminUserPrompt = Prompt.builder()
		        .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
		        .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build();
        // Get connect parameters
        String username = null;
        String password = null;
        // True only before the first pass; the else branch clears it so that later passes prompt.
        boolean firstTimePrompt = true;
        try {
	        // The counter bound matches the retry check in the catch block, which stops
	        // incrementing at 2.
	        while (!connected && totalInvalidPwd <= 2) {
	        	// In interactive mode, after the first attempt, prompt for username/password
	        	if (interactive && !firstTimePrompt) {
			        username = adminUserPrompt.prompt(console);
			        username = UserConnect.checkUsername(username);
			        // Built on each pass because the prompt text includes the username just
			        // entered.
			        Prompt adminPasswordPrompt = Prompt.builder().instruction(
							InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username),
							Prompt.Type.TRANSIENT_PASSWORD).build();
			        password = adminPasswordPrompt.prompt(console);
	        	} else {
	        		username = connParams.get("sys.user");
			        username = UserConnect.checkUsername(username);
			        password = connParams.get("sys.password");
			        // Even with this cleared, non-interactive mode never loops again, since the
			        // catch block only sets tryAgain when interactive.
			        firstTimePrompt = false;
	        	}
	        	
				// The connection is closed when this block ends, after getParameters has read
				// everything it needs.
				try(Connection conn = CloudConnect.builder(log).connectionParameters(connParams).user(username).encryptedPassword(password).showConnectingMessage(showConnectMsg).build().getConnection()) {
	        		// A null connection throws InstallerException, which the SQLException handler
	        		// below does not catch, so it is never retried.
	        		if (conn == null) {
	        			String errMsg = InstallCommandLineMessages.format("ERR_ADB_CONNECT_ERR", username, connParams.get("db.wallet.zip.service"));
	        			log.severe(errMsg);
	        			throw new InstallerException(errMsg);
	        		} else {
	        			// Set before the query runs, so a SQLException from getParameters reaches
	        			// the catch block with connected true.
	        			connected = true;
		        		// Adds the username and password used on this pass to the copied settings,
		        		// so retrieveAdbInfo can see which account ran the query.
		        		Map<String,String> userInfoParams = Immutables.maps().builder()
		        				.add(connParams)
		        				.add("sys.user", username)
		        				.add("sys.password", password)
		        				.build();
		        		// Only successful path out of the loop; schemaParams stays null until
		        		// here.
		        		schemaParams = getParameters(conn, userInfoParams);
	        		}
	        	} catch(SQLException se) {
	        		// Check if due to invalid credentials
	        		boolean tryAgain = false;
	        		String errMsg = null;
	        		int errCode = 0;
	        		// Some SQLExceptions have nested exceptions so check with all
	        		for(SQLException sqlEx = se; sqlEx != null; sqlEx=sqlEx.getNextException()) {
	        		    errCode = sqlEx.getErrorCode();
	        			// 1403 - No data found
	        		    if (errCode == 1017 || errCode == 1031 || errCode == 1403) {
	        		    	break;
	        		    }
	        		}
					// Only a bad username or password (1017) in interactive mode with retries left
					// prints the message and loops again.
					if (interactive && errCode == 1017 && totalInvalidPwd + 1 <= 2) {
						errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
						console.println(Translatables.notTranslatable(errMsg));
						totalInvalidPwd += 1;
	        			tryAgain = true;
					}
					if (!tryAgain) {
						// Get the TNS alias value from the cloud config properties
						if (errCode == 1017 || errCode == 12514 || !connected) {
		        			errMsg = InstallCommandLineMessages.format("ERR_ADB_CONNECT_ERR", username, connParams.get("db.wallet.zip.service"));
		        			log.severe(errMsg);
		        			// No recovery from this exception
						}
        				// The original SQLException is wrapped whatever its code, so callers see a
        				// single exception type.
        				throw new InstallerException(se);
	        		}
	        	}
	        }
        } finally {
		    // Drops this method's reference to the password once the loop ends, on success or
		    // failure.
		    password = null;
		}
		// Non-null here, because the loop only exits normally after getParameters returned.
		return schemaParams;
	}

	/**
	 * Retrieves the ADB parameters over the given connection.
	 * 
	 * @param conn
	 * @param installParams
	 * @throws Exception
	 */
	protected Map<String,String> getParameters(Connection conn, Map<String,String> installParams) throws Exception {
		// Protected entry point that delegates to retrieveAdbInfo with an open connection.
		return retrieveAdbInfo(conn, installParams);
	}

	/**
	 * Retrieve some basic information about an ADB database.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	private Map<String,String> retrieveAdbInfo(Connection conn, Map<String,String> installParams) throws Exception {

		// Inform the user
		if (console != null) {
			console.println(SetupMessages.from("RETRIEVE_INFO"));
		}

		log.fine("\n ADB settings");

		// Any key ending in ".password" is masked in the log, including the sys.password added
		// during login.
		for (String key : installParams.keySet()) {
			String value = key.endsWith(".password") ? "******" : installParams.get(key);
			log.fine("Settings key=" + key + " value=" + value);
		}

		String sql = ADB_INFO_SQL;
		log.fine("SQL=\n" + sql + "\n");

		// Closes the statement even when execute or a getter throws; the catch block still sees
		// the exception.
		try (CallableStatement callStmt = conn.prepareCall(sql)) {
			// A null name matches no dba_users row in the block, so that user comes back null and
			// its process type becomes "create".
			String runtimeUsername = installParams.get("db.username");
			String gatewayUsername = installParams.get("gateway.user");
			callStmt.setString(1, runtimeUsername);
			callStmt.setString(2, gatewayUsername);
			callStmt.registerOutParameter(3, Types.VARCHAR);
			callStmt.registerOutParameter(4, Types.VARCHAR);
			callStmt.registerOutParameter(5, Types.VARCHAR);
			callStmt.registerOutParameter(6, Types.VARCHAR);
			callStmt.registerOutParameter(7, Types.VARCHAR);
			callStmt.registerOutParameter(8, Types.VARCHAR);
			callStmt.registerOutParameter(9, Types.VARCHAR);
			callStmt.registerOutParameter(10, Types.VARCHAR);
			callStmt.registerOutParameter(11, Types.VARCHAR);
			callStmt.registerOutParameter(12, Types.VARCHAR);
			callStmt.registerOutParameter(13, Types.VARCHAR);
			callStmt.registerOutParameter(14, Types.VARCHAR);
			callStmt.registerOutParameter(15, Types.VARCHAR);
			// The last OUT value is sys.dbms_db_version.version, the only numeric output.
			callStmt.registerOutParameter(16, Types.INTEGER);

			callStmt.execute();

			// The block returns 'YES' only when the session container is CDB$ROOT; below it is
			// turned into the "true" or "false" string stored under IS_ROOT_KEY.
			String isRoot = callStmt.getString(3);
			String schemaVersion = callStmt.getString(4);
			String ordsSchema = callStmt.getString(5);
			String commonOrdsSchema = callStmt.getString(6);
			String runtimeUser = callStmt.getString(7);
			String commonRuntimeUser = callStmt.getString(8);
			String gatewayUser = callStmt.getString(9);
			String apexRelease = callStmt.getString(10);
			String dbProduct = callStmt.getString(11);
			String dbVersion = callStmt.getString(12);
			String dbName = callStmt.getString(13);
			String dbDomain = callStmt.getString(14);
			String apexImagePrefix = callStmt.getString(15);
			// JDBC getInt returns 0 for SQL NULL.
			int dbReleaseYear = callStmt.getInt(16);

			// If the ords metadata schema doesn't exist warn the user
			if (NullOrEmpty.nullOrEmpty(ordsSchema)) {
				// Only a warning; the ADB info is still returned, with schema.version from the
				// block's default.
				log.warning("The ORDS_METADATA schema does not exist.");
			}

			// true means we are in cdb$root, false means we are not
			String isCdbRoot = (!NullOrEmpty.nullOrEmpty(isRoot) && "YES".equals(isRoot)) ? "true" : "false";

			// A user found in dba_users is marked "update"; a missing one is marked "create".
			String runtimeUserProcessType = NullOrEmpty.nullOrEmpty(runtimeUser) ? "create" : "update";
			String gatewayUserProcessType = NullOrEmpty.nullOrEmpty(gatewayUser) ? "create" : "update";

			// Stored as text in the map, for example version 19 becomes "19".
			String dbReleaseYearStr = String.valueOf(dbReleaseYear);

			log.fine("retrieveAdbInfo(), dbName: " + dbName + " schemaVersion: " + schemaVersion + " ordsSchema: " + ordsSchema + " runtimeUser: " + runtimeUser +
					" gatewayUser: " + gatewayUser + " commonSchema: " + commonOrdsSchema + " commonRuntimeUser: " + commonRuntimeUser + " apexRelease: " + apexRelease + 
					" dbProduct: " + dbProduct + " dbVersion: " + dbVersion + "dbDomain: " + dbDomain + "cdbRoot=" + isRoot + " runtimeUserProcessType: " + runtimeUserProcessType +
					"gatewayUserProcessType: " + gatewayUserProcessType + " isCdbRoot: "  + isCdbRoot + " apexImagePrefix: " + apexImagePrefix + " dbReleaseYear: " + dbReleaseYearStr);

			// Starts from the caller's settings and adds the derived keys; "installer" is always
			// set to "adb".
			ImmutableMap.Builder<String, String> adbMap = Immutables.maps().builder()
					.add(installParams)
					.add("apex.image.prefix", apexImagePrefix)
					.add("apex.release", apexRelease)
					.add("cdb.db.domain", dbDomain)
					.add(IS_ROOT_KEY, isCdbRoot)
					.add("db.name", dbName)
					.add("db.product", dbProduct)
					.add("db.version", dbVersion)
					.add("gateway.user.process.type", gatewayUserProcessType)
					.add("installer", "adb")
					.add("runtime.user.process.type", runtimeUserProcessType)
                    .add("schema.version", schemaVersion)
					.add("db.release.year", dbReleaseYearStr);
			return adbMap.build();

		} catch (Exception e) {
			// If privileges are insufficient, log a hint to use the ADMIN account
			String adminUser = installParams.get("sys.user");
			// Logs the privilege hint when sys.user is anything other than ADMIN in any letter
			// case, including when it is missing.
			if (!"ADMIN".equalsIgnoreCase(adminUser)) {
				log.severe(InstallCommandLineMessages.getString("ERR_ADB_ADMIN_PRIV"));
			}
			// Rethrows the original exception unchanged, so a SQLException still reaches the retry
			// handling in adminGetParameters.
			throw e;
		}
	}

	/**
	 * Returns a builder for AdbSetup
	 * 
	 * @param console
	 * @param log
	 * @return builder
	 * @throws IOException
	 */
	static public Builder builder(CommandConsole console, Log log) throws IOException {
		// The constructor is private, so this is the only way to create an AdbSetup.
		return new Builder(console, log);
	}

	/**
	 * Holds the console and log until build; each build call returns a new AdbSetup sharing them.
	 */
	public static class Builder {
		private final CommandConsole console;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		public AdbSetup build() {
			return new AdbSetup(console, log);
		}
	}
}
