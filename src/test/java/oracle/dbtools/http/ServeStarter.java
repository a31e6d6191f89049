package oracle.dbtools.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.entrypoint.Launcher;
import oracle.jdbc.stub.Server;

/** Test helper: starts the database stand-in and {@code serve --config DIR} as HR on it, on free ports. */
public final class ServeStarter {
    private ServeStarter() {
    }

    /** @return a port that no one listens on now */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port on loopback. The socket closes on return, so
        // another process can still take the port before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts the database stand-in on a free port with its files in {@code dir}, then runs the statements as HR. */
    public static org.h2.tools.Server database(Path dir, String... statements) throws SQLException {
        org.h2.tools.Server database = Server.start(0, dir.toString());
        sql(database, statements);
        return database;
    }

    /** Runs the statements as HR on the database stand-in. */
    public static void sql(org.h2.tools.Server database, String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr"); Statement st = c.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /**
     * Writes {@code pool.properties} into {@code config}: the stand-in on {@code database}, the HTTP port {@code http}
     * and the Mongo listener on a free port unless the {@code settings} after them name one; starts {@code serve} on it and waits until {@code awaited} takes
     * connections.
     * @return the thread that runs {@code serve}
     */
    public static Thread serve(Path config, int database, int http, String settings, int awaited) throws Exception {
        // The caller's settings go last, so any key they repeat, such as mongo.port, comes after
        // the generated line.
        Files.writeString(config.resolve("pool.properties"), "db.hostname=127.0.0.1\ndb.port=" + database
                + "\ndb.servicename=xe\ndb.username=hr\ndb.password=hr\nstandalone.http.port=" + http + "\nmongo.port="
                + freePort() + "\n" + settings);
        // serve runs on its own thread so this method can go on to poll the awaited port.
        Thread thread = new Thread(() -> Launcher.run("serve", "--config", config.toString()));
        thread.start();
        // Polls up to 100 times, 100 ms apart, so about 10 seconds. It returns the thread even if
        // the port never opened, so callers only see that failure on their first request.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", awaited)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        return thread;
    }
}
