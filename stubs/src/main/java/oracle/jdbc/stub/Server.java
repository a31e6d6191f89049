/*
 * Start of the stand-in for the Oracle database: an H2 TCP server on 127.0.0.1 (port 1521 unless given) that
 * the stand-in driver (oracle.jdbc.OracleDriver) reaches. A database is created on its first connection, under
 * the service name or SID of the URL, and the user of that connection owns it.
 *   java -cp target/back-end.jar:target/lib/* oracle.jdbc.stub.Server [port [directory]]
 * The directory holding the databases defaults to ./db.
 */
package oracle.jdbc.stub;

import java.io.File;
import java.sql.SQLException;

public final class Server {

    private Server() {
    }

    public static void main(String[] args) throws SQLException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
        String directory = args.length > 1 ? args[1] : "db";
        org.h2.tools.Server server = start(port, directory);
        System.out.println("Oracle database stand-in listening on 127.0.0.1:" + server.getPort()
                + ", databases in " + directory);
    }

    /** Starts the server; port 0 picks a free port (see getPort()). */
    public static org.h2.tools.Server start(int port, String directory) throws SQLException {
        System.setProperty("h2.bindAddress", "127.0.0.1");
        return org.h2.tools.Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists",
                "-baseDir", new File(directory).getAbsolutePath()).start();
    }
}
