/*
 * Installs AdvancedConnectionSupport, then resolves two quoted URLs: an Oracle thin URL against an
 * H2 server on a free port, and an H2 in-memory URL. It checks the schema, reuse and type of the
 * resulting connections, and that an unquoted unknown name yields null.
 */
package oracle.dbtools.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.stub.Server;

/** A quoted JDBC URL as a connection name opens a connection, reused for the same URL and typed by its prefix. */
class ConnectionResolverTest {

    @TempDir
    Path dir;

    @Test
    void quotedUrlOpensAndReusesConnection() throws Exception {
        org.h2.tools.Server server = Server.start(0, dir.toString());
        try {
            // The implementation is installed before any lookup.
            ConnectionSupport.setConnectionSupportImplementation(new AdvancedConnectionSupport());
            // The user and password are in the URL itself (hr/hr), which is why the schema reads
            // HR.
            String name = "\"jdbc:oracle:thin:hr/hr@127.0.0.1:" + server.getPort() + "/xe\"";
            Connection conn = ConnectionResolver.getConnection(name);
            assertNotNull(conn);
            assertEquals("HR", conn.getSchema());
            // A second lookup with the same quoted name returns the same Connection object.
            assertSame(conn, ConnectionResolver.getConnection(name));
            assertEquals(ConnectionResolver.ORACLE_TYPE, ConnectionResolver.getConnectionType(conn));

            Connection h2 = ConnectionResolver.getConnection("\"jdbc:h2:mem:generic\"");
            assertEquals(ConnectionResolver.GENERIC_TYPE, ConnectionResolver.getConnectionType(h2));
            // A name without quotes that names no stored connection resolves to null.
            assertNull(ConnectionResolver.getConnection("not a stored name"));
            conn.close();
            h2.close();
        } finally {
            server.stop();
        }
    }
}
