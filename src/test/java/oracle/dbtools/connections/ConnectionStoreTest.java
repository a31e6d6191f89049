/*
 * Tests the saved-connection store against a local server opened on a free port. Connections are
 * added, listed, renamed, updated and removed in a JSON file, and the password stays out of that
 * file unless it is saved through a keyed worker. A stored provider then opens a real JDBC
 * connection. start registers DefaultConnectionCreator for the oraJDBC subtype used by hr before
 * any test asks a provider for a connection.
 */
package oracle.dbtools.connections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.connections.db.DatabaseProvider;
import oracle.dbtools.connections.db.DatabaseProviderStorageFactory;
import oracle.dbtools.connections.db.DefaultConnectionCreator;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.jdbc.stub.Server;

/** The connection store (connections.json) and a stored JDBC connection as a DataSource, on the H2 stand-in. */
class ConnectionStoreTest {

    @TempDir
    static Path dir;
    static org.h2.tools.Server server;

    @BeforeAll
    static void start() throws SQLException {
        // Port 0 picks a free port, which hr then copies into each provider.
        server = Server.start(0, dir.resolve("db").toString());
        // Binds the oraJDBC subtype to DefaultConnectionCreator; the last test shows that a
        // subtype with no creator gives SQLException.
        DatabaseProvider.registerConnectionCreator("oraJDBC", DefaultConnectionCreator.getInstance());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The password is always set, so the file checks show whether SavePassword and the worker made
     * it get written.
     */
    private static DatabaseProvider hr(String savePassword, ReferenceWorker<?> worker) {
        return DatabaseProvider.builder("hr").worker(worker).property("subtype", "oraJDBC")
                .property("hostname", "127.0.0.1").property("port", String.valueOf(server.getPort()))
                .property("serviceName", "xe").property("user", "hr").property("password", "hrpw")
                .property("SavePassword", savePassword).build();
    }

    @Test
    void storeSavesReloadsRenamesAndRemoves() throws Exception {
        Path file = dir.resolve("connections.json");
        Storage<DatabaseProvider> store = StorageManager.builder().location(Location.createFileLocation(file))
                .autosave(true).build().getStorage(DatabaseProviderStorageFactory.TYPE);
        store.addConnection("hr", hr("false", null));
        // Adding a second connection under an existing name is refused with NameExistsException.
        assertThrows(NameExistsException.class, () -> store.addConnection("hr", hr("false", null)));
        String json = Files.readString(file);
        assertTrue(json.contains("\"name\":\"hr\"") && json.contains("\"type\":\"jdbc\"")
                && json.contains("\"serviceName\":\"xe\""), json);
        // With SavePassword false, the password value is kept out of the file.
        assertFalse(json.contains("hrpw"), json);

        Storage<DatabaseProvider> reread = StorageManager.builder().location(Location.createFileLocation(file))
                .autosave(true).build().getStorage("jdbc");
        assertArrayEquals(new String[] { "hr" }, reread.listConnections());
        reread.renameConnection("hr", "human resources");
        // A new store without autosave reads back the renamed entry: its name follows the rename,
        // while user stays hr.
        DatabaseProvider back = StorageManager.builder().location(Location.createFileLocation(file)).build()
                .<DatabaseProvider>getStorage("jdbc").getConnection("human resources", new DatabaseProviderStorageFactory());
        assertEquals("human resources", back.getName());
        assertEquals("hr", back.getProperty("user"));
        assertNull(back.getProperty("password"));
        // With no stored password, the provider says it must prompt for credentials.
        assertTrue(back.shouldPromptForCredentials());
        assertTrue(reread.removeConnection("human resources"));
        // After the removal, a fresh read of the file lists no connections.
        assertEquals(0, StorageManager.builder().location(Location.createFileLocation(file)).build()
                .getStorage("jdbc").listConnections().length);
    }

    @Test
    void connectionIsUpdatedAndRenamedUnderItsOwnName() throws Exception {
        Path file = dir.resolve("update.json");
        Storage<DatabaseProvider> store = StorageManager.builder().location(Location.createFileLocation(file))
                .autosave(true).build().getStorage(DatabaseProviderStorageFactory.TYPE);
        store.addConnection("hr", hr("false", null));
        // An update with the same old and new name replaces the hostname, and renaming hr to hr
        // must neither fail nor add a second entry.
        store.updateConnection("hr", "hr", DatabaseProvider.builder("hr").property("subtype", "oraJDBC")
                .property("hostname", "dbhost").property("serviceName", "xe").property("user", "hr").build());
        store.renameConnection("hr", "hr");
        assertArrayEquals(new String[] { "hr" }, store.listConnections());
        String json = Files.readString(file);
        assertTrue(json.contains("\"hostname\":\"dbhost\""), json);
    }

    @Test
    void storedProviderConnectsWithItsEncryptedPassword() throws Exception {
        Path file = dir.resolve("secure.json");
        // A local StorageWrapper bound to this test's file; the key given to its constructor sets
        // the worker that encrypts the saved password.
        class KeyedStore extends StorageWrapper {
            KeyedStore(String key) throws StorageException {
                super(Location.createFileLocation(file), key);
            }

            @Override
            protected String getType() {
                return DatabaseProviderStorageFactory.TYPE;
            }
        }
        KeyedStore store = new KeyedStore("s3cret");
        // SavePassword true together with the store's worker writes a password field without the
        // plain text.
        store.<DatabaseProvider>getStorage().addConnection("hr", hr("true", store.getWorker()));
        String json = Files.readString(file);
        assertTrue(json.contains("\"password\":") && !json.contains("hrpw"), json);

        DatabaseProvider provider = new KeyedStore("s3cret").<DatabaseProvider>getStorage()
                .getConnection("hr", new DatabaseProviderStorageFactory());
        // The URL is built from hostname, port and serviceName in the //host:port/service form.
        assertEquals("jdbc:oracle:thin:@//127.0.0.1:" + server.getPort() + "/xe", provider.getConnectionURL());
        try (Connection c = provider.getConnection()) {
            // The session schema comes back in upper case as HR.
            assertEquals("HR", c.getSchema());
        }
        // another key cannot decrypt it: no password, so the database refuses the connection
        DatabaseProvider wrongKey = new KeyedStore("other").<DatabaseProvider>getStorage()
                .getConnection("hr", new DatabaseProviderStorageFactory());
        assertNull(wrongKey.getProperty("password"));
        assertThrows(SQLException.class, wrongKey::getConnection);
    }

    @Test
    void unknownSubtypeIsAnSQLException() {
        // No hostname or port is set: customUrl supplies the URL, and the subtype nosuch makes
        // getConnection throw SQLException.
        Properties p = new Properties();
        p.setProperty("subtype", "nosuch");
        p.setProperty("customUrl", "jdbc:oracle:thin:@//127.0.0.1:1/xe");
        DatabaseProvider provider = DatabaseProvider.createFromProperties(p);
        assertThrows(SQLException.class, provider::getConnection);
    }
}
