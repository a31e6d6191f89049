package oracle.dbtools.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.entrypoint.Launcher;

/** Test helper: starts {@code serve --config DIR} as HR on the database stand-in, on free ports. */
public final class ServeStarter {
    private ServeStarter() {
    }

    /** @return a port that no one listens on now */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes {@code pool.properties} into {@code config}: the stand-in on {@code database}, the HTTP port {@code http}
     * and the Mongo listener on a free port unless the {@code settings} after them name one; starts {@code serve} on it and waits until {@code awaited} takes
     * connections.
     * @return the thread that runs {@code serve}
     */
    public static Thread serve(Path config, int database, int http, String settings, int awaited) throws Exception {
        Files.writeString(config.resolve("pool.properties"), "db.hostname=127.0.0.1\ndb.port=" + database
                + "\ndb.servicename=xe\ndb.username=hr\ndb.password=hr\nstandalone.http.port=" + http + "\nmongo.port="
                + freePort() + "\n" + settings);
        Thread thread = new Thread(() -> Launcher.run("serve", "--config", config.toString()));
        thread.start();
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
