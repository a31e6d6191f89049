package oracle.dbtools.installer.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.Launcher;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.jdbc.stub.Server;

/**
 * The {@code install} command, run through the launcher with the database stand-in running: the pool settings it
 * stores in the configuration folder lead to the database.
 */
class InstallCommandTest {
    /**
     * This folder is static and shared by every test in the class, so each test writes to its own
     * subfolder.
     */
    @TempDir
    static Path dir;
    static org.h2.tools.Server server;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private PrintStream stderr;
    private InputStream stdin;

    @BeforeAll
    static void start() throws SQLException {
        // One server on a free port serves the whole class and is stopped in stop.
        server = Server.start(0, dir.toString());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void capture() {
        stdout = System.out;
        stderr = System.err;
        stdin = System.in;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Standard error goes to the same buffer, so error messages are checked through out as
        // well.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
        System.setIn(stdin);
    }

    /**
     * input feeds both the prompts and the --password-stdin lines. "install" is put in front of
     * args as the command name.
     */
    private int install(String input, String... args) {
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        String[] all = new String[args.length + 1];
        all[0] = "install";
        System.arraycopy(args, 0, all, 1, args.length);
        return Launcher.run(all);
    }

    private static Map<String, String> pool(Path config) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(config.resolve(InstallCommandLine.POOL_FILE))) {
            properties.load(in);
        }
        Map<String, String> settings = new HashMap<>();
        // The properties are copied into a Map because OracleDataSources.dataSource takes a
        // Map<String, String>.
        properties.stringPropertyNames().forEach(key -> settings.put(key, properties.getProperty(key)));
        return settings;
    }

    private static void assertConnects(Map<String, String> settings, String user) throws Exception {
        // A connection opened from the stored settings proves they lead to the database. The
        // schema is reported in upper case.
        try (Connection c = OracleDataSources.dataSource(settings).getConnection()) {
            assertEquals(user, c.getSchema());
        }
    }

    private String port() {
        return String.valueOf(server.getPort());
    }

    @Test
    void nonInteractiveStoresBasicConnection() throws Exception {
        Path config = dir.resolve("basic");
        // With --password-stdin, passwords are read one line each in order: the administrator's,
        // then the database user's.
        assertEquals(0, install("adminpw\nhrpw\n", "--db-hostname", "localhost", "--db-port", port(), "--db-servicename", "xe",
                "--admin-user", "sys", "--db-user", "hr", "--password-stdin", "--config", config.toString()), out::toString);
        Map<String, String> settings = pool(config);
        assertEquals("sys", settings.get("sys.user"));
        assertEquals("adminpw", settings.get("sys.password"));
        assertEquals("hrpw", settings.get("db.password"));
        assertConnects(settings, "HR");
    }

    @Test
    void adbAsAnOptionValueIsNotTheSubCommand() throws Exception {
        Path config = dir.resolve("adbuser");
        // "adb" appears here only as the value of --db-user and must not be taken as the adb
        // subcommand.
        assertEquals(0, install("adminpw\nadbpw\n", "--db-hostname", "localhost", "--db-port", port(), "--db-servicename", "xe",
                "--admin-user", "sys", "--db-user", "adb", "--password-stdin", "--config", config.toString()), out::toString);
        assertEquals("adb", pool(config).get("db.username"));
    }

    @Test
    void nonInteractiveStoresTnsAliasAndCustomUrl() throws Exception {
        Path tns = Files.createDirectories(dir.resolve("tns"));
        // The alias is defined as XE_LOCAL but passed as xe_local, so the alias lookup must ignore
        // case.
        Files.writeString(tns.resolve("tnsnames.ora"), "# the stand-in\nXE_LOCAL =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = "
                + port() + "))\n    (CONNECT_DATA = (SERVICE_NAME = xe)))\n");
        Path config = dir.resolve("tnsconf");
        assertEquals(0, install("hrpw\n", "--db-tns-alias", "xe_local", "--db-tns-dir", tns.toString(), "--db-user", "hr",
                "--password-stdin", "--config", config.toString()), out::toString);
        assertEquals(tns.toString(), pool(config).get("db.tnsDirectory"));
        assertConnects(pool(config), "HR");

        Path url = dir.resolve("urlconf");
        assertEquals(0, install("hrpw\n", "--db-custom-url", "jdbc:oracle:thin:@//localhost:" + port() + "/xe", "--db-user", "hr",
                "--password-stdin", "--config", url.toString()), out::toString);
        assertConnects(pool(url), "HR");
    }

    @Test
    void interactivePromptsThenStores() throws Exception {
        Path config = dir.resolve("prompted");
        // Answers in prompt order: 1, host, port, service name, administrator and password,
        // database user and password, gateway user.
        assertEquals(0, install("1\nlocalhost\n" + port() + "\nxe\nsys\nadminpw\nhr\nhrpw\ngw\n", "--config", config.toString()),
                out::toString);
        assertTrue(out.toString().contains("Enter the database service name"));
        Map<String, String> settings = pool(config);
        assertEquals("gw", settings.get("gateway.user"));
        assertEquals("adminpw", settings.get("sys.password"));
        assertConnects(settings, "HR");
    }

    @Test
    void conflictingOrMissingOptionsAreRefused() throws IOException {
        Path config = dir.resolve("refused");
        Path tns = Files.createDirectories(dir.resolve("othertns"));
        Files.writeString(tns.resolve("tnsnames.ora"), "other = (description=(address=(host=h)(port=1))(connect_data=(sid=x)))\n");
        // Host and service name given together with a TNS alias are refused with exit code 1.
        assertEquals(1, install("a\n", "--db-hostname", "localhost", "--db-servicename", "xe", "--db-tns-alias", "xe_local",
                "--db-tns-dir", dir.toString(), "--admin-user", "sys", "--password-stdin", "--config", config.toString()));
        assertTrue(out.toString().contains("cannot be used together"), out::toString);
        // out is not reset between these calls, so each contains check must look for a message
        // that no earlier call printed.
        assertEquals(1, install("", "--db-hostname", "localhost", "--db-port", port(), "--config", config.toString()));
        assertTrue(out.toString().contains("The option --db-servicename is missing, needed by --db-hostname, --db-port"), out::toString);
        // A non-numeric port fails while parsing, with code 2, unlike the checks made after
        // parsing, which return 1.
        assertEquals(2, install("", "--db-hostname", "localhost", "--db-port", "abc", "--db-servicename", "xe",
                "--config", config.toString()));
        assertTrue(out.toString().contains("Invalid value for --db-port: abc"), out::toString);
        // The tnsnames.ora in tns only defines "other".
        assertEquals(1, install("", "--db-tns-alias", "nope", "--db-tns-dir", tns.toString(), "--config", config.toString()));
        assertTrue(out.toString().contains("The TNS alias nope is not in"), out::toString);
        // Two passwords are needed but stdin holds one line, so input ends before the second.
        assertEquals(1, install("a\n", "--db-servicename", "xe", "--admin-user", "sys", "--db-user", "hr", "--password-stdin",
                "--config", config.toString()));
        assertTrue(out.toString().contains("ended before the password for hr"), out::toString);
        // None of the refused runs may create the configuration folder.
        assertFalse(Files.exists(config));
    }

    @Test
    void adbConnectsThroughWalletThenFailsOnThePlsqlBlock() throws Exception {
        Path wallet = dir.resolve("W.zip");
        // The wallet holds only a tnsnames.ora whose db_high uses tcps to the local server port.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(wallet))) {
            zip.putNextEntry(new ZipEntry("tnsnames.ora"));
            zip.write(("db_high = (description=(address=(protocol=tcps)(port=" + port()
                    + ")(host=localhost))(connect_data=(service_name=adb))(security=(ssl_server_dn_match=yes)))\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Path config = dir.resolve("adb");
        // The connection succeeds, but the server rejects the declare block. The command then
        // exits 1 and writes no configuration.
        assertEquals(1, install("adminpw\nhrpw\n", "adb", "--wallet", wallet.toString(), "--wallet-service-name", "db_high",
                "--admin-user", "admin", "--db-user", "hr", "--password-stdin", "--config", config.toString()));
        String output = out.toString();
        assertTrue(output.contains("Connecting to the database service db_high as ADMIN"), output);
        assertTrue(output.contains("Retrieving information from the database"), output);
        assertTrue(output.contains("Syntax error in SQL statement \"declare"), output);
        assertFalse(Files.exists(config));

        // prompted: a wrong administrator password is asked again
        out.reset();
        // The answers run: wallet, service name, admin user, the wrong password, database user and
        // password, an empty line, then admin and the right password once ORA-01017 is reported.
        assertEquals(1, install(wallet + "\ndb_high\nadmin\nwrong\nhr\nhrpw\n\nadmin\nadminpw\n", "adb", "-i",
                "--config", config.toString()));
        output = out.toString();
        assertTrue(output.contains("ORA-01017"), output);
        assertTrue(output.contains("Please try again."), output);
        assertTrue(output.contains("Syntax error in SQL statement \"declare"), output);
    }

    @Test
    void helpListsTheOptionsOfEveryProvider() {
        assertEquals(0, install("", "--help"));
        assertTrue(out.toString().contains("--db-tns-alias <string>"), out::toString);
        assertTrue(out.toString().contains("--config <path>"), out::toString);
        // The trailing space matches adb as a listed word, not as the start of a longer one.
        assertTrue(out.toString().contains("adb "), out::toString);
        out.reset();
        assertEquals(0, install("", "adb", "--help"));
        assertTrue(out.toString().contains("--wallet-service-name <string>"), out::toString);
        // adb's help shows only its own options, not those of the other connection types.
        assertFalse(out.toString().contains("--db-tns-alias"), out::toString);
    }
}
