/*
 * A language server that serves a single JDBC connection, supplied at construction, to clients
 * over a loopback socket. initServer resolves lookups of the fixed name connStr, after unquoting,
 * to that connection. documentBump associates SQL worksheets that lack a connection with that name
 * before the normal processing. main opens a connection, listens, and serves accepted sockets one
 * after another, each with a new instance sharing the same connection.
 */
package oracle.dbtools.lsp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

@Deprecated
public class Lsp4Ords extends LSP {
    Connection conn;
    String schema;

    /**
     * The same name is used for associating worksheets and for resolving the lookup, so the two
     * must stay equal.
     */
    static final String connStr = "@Db connection from ORDS";

    LanguageServer server;

    Lsp4Ords(Connection conn) throws SQLException {
        schema = conn.getSchema();
        this.conn = conn;
    }

    @Override
    protected LanguageServer initServer() {
        LanguageServer server = new LanguageServer(this) {
            boolean isConnected = false;

            /** the connection from ORDS goes by its name */
            @Override
            public Object getConnection(String name) {
                // The null check comes first so unquoted never receives null. Any other name falls
                // through to the normal lookup.
                return name != null && connStr.equals(unquoted(name)) ? conn : super.getConnection(name);
            }
        };
        return server;
    }

    /** A worksheet without a connection of its own works on the connection from ORDS */
    @Override
    public void documentBump(BackgroundParser parser) {
        // Only SQL parsers with no association yet are touched, so an association the client made
        // is kept.
        if (parser instanceof BackgroundSqlParser && parser.associatedFullConnStr() == null)
            parser.getRegistry().associateConnection(connStr);
        // The association is done before delegating so the base processing already sees it.
        super.documentBump(parser);
    }

    public static void main(String[] args) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/xe", "hr", "hr");
        String input = null;
        if (1 == args.length) input = args[0];

        // With one argument the port is parsed from it; a non-numeric value ends main with an
        // exception. Otherwise the existing port value is used.
        if (input != null) port = Integer.parseInt(input);
        // A backlog of 50, bound to the loopback address only.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        while (true) {
            System.out.println("Listening port# " + port);
            // Try-with-resources closes the socket once connect returns, and only then is the next
            // client accepted.
            try (Socket connection = socket.accept()) {
                Lsp4Ords lsp = new Lsp4Ords(conn);

                lsp.connect(connection.getInputStream(), connection.getOutputStream());
            } catch (Throwable tri) {
                System.err.println("Error handling request: " + tri.getMessage());
            }
        }
    }

}
