/*
 * Drives the language server the way a client does. start runs LSP.serve on a loopback socket and
 * opens one FramedClient session; the ordered tests then open worksheets, dictionary outlines and
 * Arbori files in a temporary workspace, run their code lenses, and check the files and messages
 * the server produces. Later tests rely on earlier ones, such as on the EMP table the first one
 * creates, and the static client and opened fields carry state between the helpers. The WebSocket
 * and Lsp4Ords tests start their own server sockets beside the shared one.
 */
package oracle.dbtools.lsp;

import static oracle.dbtools.lsp.FramedClient.get;
import static oracle.dbtools.lsp.FramedClient.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.Util;
import oracle.jdbc.stub.Server;

/** The language server as a client sees it: one session over TCP, documents in a temporary workspace. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LSPTest {
    @TempDir
    static Path dir;
    /**
     * Database server behind the connect strings; the tests reach it under several URL paths.
     */
    static org.h2.tools.Server db;
    static ServerSocket socket;
    static FramedClient client;
    static Path root;
    /**
     * Connect string with user and password in the URL; the server echoes it back with the
     * password masked as ***.
     */
    static String connStr;
    /** the diagnostics published when the last document was opened */
    static NamedValue opened;

    @BeforeAll
    static void start() throws Exception {
        db = Server.start(0, dir.resolve("db").toString());
        connStr = "jdbc:oracle:thin:@127.0.0.1:" + db.getPort() + "/lsp?user=hr&password=hr";
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> LSP.serve(socket));
        server.setDaemon(true);
        server.start();
        root = Files.createDirectories(dir.resolve("ws"));
        client = new FramedClient(socket.getLocalPort());
        NamedValue init = client.request("initialize", "{\"rootUri\":\"" + uri(root) + "\"}");
        // Index 15 of the token-type legend is "keyword", the type the semantic-token check in the
        // first test expects for connect.
        assertEquals("keyword", text(init, "result", "capabilities", "semanticTokensProvider", "legend", "tokenTypes", 15));
    }

    @AfterAll
    static void stop() throws IOException {
        client.close();
        socket.close();
        db.stop();
    }

    static String uri(Path p) {
        // The trailing '/' that Path.toUri adds for an existing directory is dropped.
        String ret = p.toUri().toString();
        return ret.endsWith("/") ? ret.substring(0, ret.length() - 1) : ret;
    }

    static String open(Path file, String text) throws IOException, InterruptedException {
        // Written to disk too, so a test can read the text back later, as the first test's change
        // does.
        Files.writeString(file, text);
        String uri = uri(file);
        client.notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"languageId\":\"sql\",\"version\":1,\"text\":\""
                + Util.sugarcoatText(text) + "\"}}");
        // Waits for this uri's diagnostics, so the document is parsed before any request is made
        // on it.
        opened = client.message("textDocument/publishDiagnostics", uri);
        return uri;
    }

    static void change(String uri, String text) throws IOException {
        // A single content change with the whole text, matching the full sync the server declares.
        client.notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"version\":2},\"contentChanges\":[{\"text\":\""
                + Util.sugarcoatText(text) + "\"}]}");
    }

    static String doc(String uri) {
        return "{\"textDocument\":{\"uri\":\"" + uri + "\"}}";
    }

    static List<NamedValue> lenses(String uri) throws Exception {
        return get(client.request("textDocument/codeLens", doc(uri)), "result").composite;
    }

    static List<String> titles(List<NamedValue> lenses) {
        List<String> ret = new ArrayList<>();
        for (NamedValue l : lenses)
            ret.add(text(l, "command", "title"));
        return ret;
    }

    /** @return the n-th code lens (0-based) whose title starts with title */
    static NamedValue lens(String uri, String title, int n) throws Exception {
        // n counts down only on matching titles, so n 0 gives the first match and n 1 the second;
        // no match throws.
        for (NamedValue l : lenses(uri))
            if (text(l, "command", "title").startsWith(title) && n-- == 0)
                return l;
        throw new AssertionError("no code lens " + title);
    }

    static NamedValue execute(String argument) throws Exception {
        // The argument is embedded in a JSON string through sugarcoatText, as the server does for
        // its own strings.
        return client.request("workspace/executeCommand", "{\"command\":\"arbori.oneLinerCommand\",\"arguments\":[\""
                + Util.sugarcoatText(argument) + "\"]}");
    }

    static NamedValue execute(NamedValue lens) throws Exception {
        // A lens's first command argument is the back-quoted string that the server's
        // executeCommand splits.
        return execute(text(lens, "command", "arguments", 0));
    }

    static final String WORKSHEET = "connect \"`url`\"\n\n"
            + "create table emp (id number primary key, name varchar2(20));\n"
            + "insert into emp values (7839, 'KING');\n"
            + "set render csv\n"
            + "select id,\n       name\n  from emp;\n";

    @Test
    @Order(1)
    void worksheetConnectsRunsStatementsAndQueries() throws Exception {
        Path file = root.resolve("work.sql");
        String uri = open(file, WORKSHEET.replace("`url`", connStr));
        // One lens per statement plus document-level lenses; the two "Execute statement:" lenses
        // are the create and the insert.
        assertEquals(List.of("Establish Connection", "Code Outline", "Run SQL Script", "Execute statement:", "Execute statement:",
                "Switch Grid rendering mode", "Query:"), titles(lenses(uri)));

        assertEquals("OK", text(execute(lens(uri, "Establish Connection", 0)), "result"));
        // The connection is named host_port_database user, which is also the dictionary folder
        // name.
        client.message("window/showMessage", "Connected to 127.0.0.1_" + db.getPort() + "_lsp hr");
        Path dict = root.resolve("Dictionary/127.0.0.1_" + db.getPort() + "_lsp hr/dbobjects.dict");
        // The dictionary file records the connect string with the password masked.
        assertTrue(Files.readString(dict).contains("connect \"jdbc:oracle:thin:@127.0.0.1:" + db.getPort() + "/lsp?user=hr&password=***\""));
        assertTrue(Files.isDirectory(dict.resolveSibling("PACKAGE BODIES")));

        // Each statement is run and its completion awaited before the next, so the insert finds
        // the table.
        for (int i = 0; i < 2; i++) {
            assertEquals("OK", text(execute(lens(uri, "Execute statement:", i)), "result"));
            client.message("window/showMessage", "Statement finished");
        }
        // The rendering switch comes before the query, so its output goes to the .csv file checked
        // below.
        execute(lens(uri, "Switch Grid rendering mode", 0));
        assertEquals("OK", text(execute(lens(uri, "Query:", 0)), "result"));
        client.message("window/showMessage", "Query finished");
        assertEquals("ID,NAME\n7839,KING\n", Files.readString(root.resolve("work.sql.output.csv")));

        List<String> symbols = new ArrayList<>();
        for (NamedValue s : get(client.request("textDocument/documentSymbol", doc(uri)), "result").composite)
            symbols.add(text(s, "name"));
        assertEquals(List.of("connect", "create", "insert", "set", "select"), symbols);
        NamedValue folding = get(client.request("textDocument/foldingRange", doc(uri)), "result");
        assertEquals("{\"startLine\":5,\"endLine\":7,\"kind\":\"region\"}", folding.composite.get(0).toJson());
        NamedValue tokens = get(client.request("textDocument/semanticTokens/full", doc(uri)), "result", "data");
        // connect: line 0, character 0, length 7, keyword
        assertEquals("[0,0,7,15,0]", new NamedValue(null) {{ array = true; composite = tokens.composite.subList(0, 5); }}.toJson());

        // an edit reparses the worksheet: its lenses and symbols now see the connection
        change(uri, Files.readString(file));
        client.message("textDocument/publishDiagnostics", uri);
        // the reparse runs in the background: an earlier publication may be the one just read
        String title = null;
        // Polls up to 50 times at 100 ms, about five seconds, until the first lens shows that the
        // connection is open.
        for (int i = 0; i < 50 && !"Close Connection".equals(title); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            title = text(lenses(uri).get(0), "command", "title");
        }
        assertEquals("Close Connection", title);
        NamedValue definition = client.request("textDocument/definition", doc(uri).replace("}}", "},\"position\":{\"line\":7,\"character\":8}}"));
        String ddl = text(definition, "result", "uri");
        assertEquals(dict.resolveSibling("TABLES/EMP.sql").toUri().toString(), ddl, definition.toJson()); // %20, not a space
        // The URI names an existing file that holds the table's DDL.
        assertTrue(Files.readString(LSP.path(ddl)).startsWith("CREATE TABLE"));
    }

    @Test
    @Order(2)
    void dictionaryBrowserListsTheTablesOfTheConnection() throws Exception {
        // The dictionary outline written when the first test connected.
        Path file = root.resolve("Dictionary/127.0.0.1_" + db.getPort() + "_lsp hr/dbobjects.dict");
        String uri = uri(file);
        client.notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"languageId\":\"dict\",\"version\":1,\"text\":\""
                + Util.sugarcoatText(Files.readString(file)) + "\"}}");
        // Waits for the diagnostics that offer to associate the outline's connection.
        NamedValue diagnostics = client.message("textDocument/publishDiagnostics", "`ASSOCIATE_CONNECTION`");
        NamedValue associate = get(diagnostics, "params", "diagnostics", 0);
        NamedValue actions = client.request("textDocument/codeAction", "{\"textDocument\":{\"uri\":\"" + uri + "\"},\"range\":"
                + get(associate, "range").toJson() + ",\"context\":{\"diagnostics\":[" + associate.toJson() + "]}}");
        assertEquals("OK", text(execute(text(actions, "result", 0, "command", "arguments", 0)), "result"));
        // After association, the diagnostics offer the opposite action.
        client.message("textDocument/publishDiagnostics", "`DISSOCIATE_CONNECTION`");

        assertTrue(titles(lenses(uri)).contains("Reset"));
        assertEquals("OK", text(execute(lens(uri, "Expand tree node", 0)), "result"));
        NamedValue edit = client.message("workspace/applyEdit", uri);
        // Expanding the node asks the client to insert the table list; the client applies edits
        // itself, so the test applies this one by editing the text.
        assertEquals("\n    EMP", text(edit, "params", "edit", "documentChanges", 0, "edits", 0, "newText"));

        // the outline as the client edits it parses again: the listed table, then the next headers with their lenses
        change(uri, Files.readString(file).replace("Tables: ...", "Tables: " + text(edit, "params", "edit", "documentChanges", 0, "edits", 0, "newText")));
        List<String> titles = List.of();
        for (int i = 0; i < 50 && !titles.contains("Refresh tree node"); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            titles = titles(lenses(uri));
        }
        // Counts the unexpanded nodes the reparsed outline offers.
        assertEquals(8, titles.stream().filter("Expand tree node"::equals).count(), titles.toString());
        NamedValue tables = get(client.request("textDocument/documentSymbol", doc(uri)), "result", 0);
        // The first symbol is the tables header, with EMP as its child.
        assertEquals("EMP", text(tables, "children", 0, "name"));

        // Reset without an associated connection: the connection the outline's folder is named after
        assertEquals("OK", text(execute("`DISSOCIATE_CONNECTION`"), "result"));
        assertEquals("OK", text(execute(lens(uri, "Reset", 0)), "result"));
        // Waits for the edit whose text contains the collapsed tables header.
        NamedValue reset = get(client.message("workspace/applyEdit", "Tables: ... "), "params", "edit", "documentChanges", 0);
        assertEquals(uri, text(reset, "textDocument", "uri"));
        // Reset rewrites the outline starting from the connection named by its folder, with the
        // password masked.
        assertTrue(text(reset, "edits", 0, "newText").startsWith("connect \"" + connStr.replace("password=hr", "password=***") + "\"\n\n"));
    }

    @Test
    @Order(3)
    void arboriQueryRunsOverTheBoundWorksheet() throws Exception {
        String sql = uri(root.resolve("work.sql"));
        // This Arbori file connects to the worksheet, not to a database.
        String uri = open(root.resolve("statements.arbori"), "connect \"" + sql + "\"\n\n"
                + "queries: [q) query & q^ = r;\n");
        assertEquals(List.of("Run Script", "Establish Connection", "Query:"), titles(lenses(uri)));
        assertEquals("OK", text(execute(lens(uri, "Establish Connection", 0)), "result"));
        // Establishing writes the worksheet's parse tree next to it, and the query results point
        // into that file.
        assertTrue(Files.readString(root.resolve("work.sql.tree")).contains("*** ParseTree:"));

        assertEquals("OK", text(execute(lens(uri, "Query:", 0)), "result"));
        client.message("window/showMessage", "Query finished");
        String csv = Files.readString(root.resolve("statements.arbori.output.csv"));
        // Each row gives node intervals with links into the tree file; the pattern lets the first
        // column's start and line vary but fixes the second column's.
        assertTrue(csv.matches("q,r\n\"\\[\\d+,38\\)  " + sql + ".tree#L\\d+\",\"\\[0,38\\)  " + sql + ".tree#L41\"\n"), csv);
    }

    @Test
    @Order(3)
    void renderedValuesKeepTheirCommasAndQuotes() throws Exception {
        // Its own database path, so the rendered values do not depend on tables from other tests.
        String render = connStr.replace("/lsp?", "/render?");
        // One query per format hint: CSV must quote a value with a comma and double embedded
        // quotes, insert statements must double apostrophes and write NULL, and JSON must escape
        // quotes.
        String uri = open(root.resolve("render.sql"), "connect \"" + render + "\"\n\n"
                + "select /*csv*/ 'Smith, J' name, 'a \"b\"' note from dual;\n"
                + "select /*insert*/ 'O''Brien' name, cast(null as varchar2(9)) note from dual;\n"
                + "select /*json*/ 'a \"b\"' note, timestamp '2024-01-02 03:04:05' ts, 5 n from dual;\n");
        assertEquals("OK", text(execute(lens(uri, "Establish Connection", 0)), "result"));
        assertEquals("OK", text(execute(lens(uri, "Query:", 0)), "result"));
        client.message("window/showMessage", "Query finished");
        assertEquals("NAME,NOTE\n\"Smith, J\",\"a \"\"b\"\"\"\n", Files.readString(root.resolve("render.sql.output.csv")));
        assertEquals("OK", text(execute(lens(uri, "Query:", 1)), "result"));
        client.message("window/showMessage", "Query finished");
        assertEquals("Insert into QUERY_OUTPUT (NAME,NOTE) values ('O''Brien',NULL);\n", Files.readString(root.resolve("render.sql.output.sql")));
        assertEquals("OK", text(execute(lens(uri, "Query:", 2)), "result"));
        client.message("window/showMessage", "Query finished");
        assertTrue(Files.readString(root.resolve("render.sql.output.json"))
                .contains("{\"NOTE\":\"a \\\"b\\\"\",\"TS\":\"2024-01-02 03:04:05.0\",\"N\": 5 }"));
    }

    @Test
    @Order(4)
    void protocolAndSyntaxErrorsAreReported() throws Exception {
        // Truncated JSON cannot be parsed, so its error answer carries a null id; next waits for
        // any message with an error member.
        client.send("{\"jsonrpc\":\"2.0\",\"id\":");
        assertEquals("-32700", text(client.next(m -> m.child("\"error\"") != null), "error", "code"));
        // hover is not among the methods dispatch handles.
        assertEquals("-32601", text(client.request("textDocument/hover", "{}"), "error", "code"));
        // No lens covers that interval, so the command fails with invalid params.
        assertEquals("-32602", text(execute("`oracle.dbtools.lsp.commands.sql.Query` `[99,100)`"), "error", "code"));

        open(root.resolve("bad.sql"), "select 1 from dual;\nselec 2 from dual;\n");
        // The message counts from 1: the second line, first column.
        assertTrue(opened.toJson().contains("line 2, column 1 near \\\"selec\\\": unknown statement"));
        String parens = uri(root.resolve("parens.sql"));
        // The file on disk is empty; the diagnostics come from the text sent in didOpen.
        Files.writeString(root.resolve("parens.sql"), "");
        client.notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + parens + "\",\"text\":\"select (1 from dual;\"}}");
        NamedValue diagnostics = client.message("textDocument/publishDiagnostics", parens);
        assertTrue(diagnostics.toJson().contains("missing ')'"), diagnostics.toJson());
        // shutdown is answered with a null result and no error, and no exit follows, so the
        // session stays open for the later tests.
        assertNull(text(client.request("shutdown", "null"), "error"));
    }

    @Test
    @Order(4)
    void connectingAgainReleasesTheConnectionsOfTheLastOne() throws Exception {
        String again = connStr.replace("/lsp?", "/again?");
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(again); java.sql.Statement st = conn.createStatement()) {
            st.execute("create table dept (id number)");
            String uri = open(root.resolve("again.sql"), "connect \"" + again + "\"\n\nselect id from d");
            int sessions = -1;
            // Establishes the connection twice on the same document; after the second time the
            // session count must equal the first, so the earlier connection was released.
            for (int i = 0; i < 2; i++) {
                assertEquals("OK", text(execute(lens(uri, "Establish Connection", 0)), "result"));
                NamedValue completion = client.request("textDocument/completion", doc(uri).replace("}}", "},\"position\":{\"line\":2,\"character\":16}}"));
                assertTrue(completion.toJson().contains("\"DEPT\""), completion.toJson());
                // Counts sessions in the database's information schema from a separate JDBC
                // connection.
                java.sql.ResultSet rs = st.executeQuery("select count(*) from information_schema.sessions");
                rs.next();
                if (0 < i)
                    assertEquals(sessions, rs.getInt(1));
                sessions = rs.getInt(1);
            }
        }
    }

    @Test
    @Order(5)
    void webSocketClientGetsAnswersInFrames() throws Exception {
        try (ServerSocket ws = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> LSP.serve(ws));
            server.setDaemon(true);
            server.start();
            // a page of another site is refused, and its connection ends; a page of this machine is served
            try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), ws.getLocalPort())) {
                // The timeout stops a hung server from blocking the test forever.
                s.setSoTimeout(20_000);
                s.getOutputStream().write(("GET /lsp HTTP/1.1\r\nOrigin: http://example.com\r\n"
                        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes());
                // readAllBytes returns because the server ends the connection after the 403.
                assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 403"));
            }
            try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), ws.getLocalPort())) {
                java.io.OutputStream out = s.getOutputStream();
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                out.write(("GET /lsp HTTP/1.1\r\nHost: localhost\r\nOrigin: http://localhost:3000\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
                byte[] request = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"shutdown\",\"params\":null}".getBytes();
                byte[] mask = { 1, 2, 3, 4 };
                java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
                // 0x81 is FIN with text opcode 1; 0x80 sets the mask bit, and the 58-byte payload
                // fits the 7-bit length.
                frame.write(0x81);
                frame.write(0x80 | request.length);
                frame.write(mask);
                for (int i = 0; i < request.length; i++)
                    frame.write(request[i] ^ mask[i % 4]);
                out.write(frame.toByteArray());
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n"))
                    head.append((char) in.read());
                // The accept value the handshake derives from that key.
                assertTrue(head.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), head.toString());
                assertEquals(0x81, in.read());
                // The answer frame is unmasked and shorter than 126 bytes, so the second byte is
                // the length itself.
                byte[] answer = new byte[in.read()];
                in.readFully(answer);
                assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}", new String(answer));
            }
        }
    }
    /** @return a client frame: FIN and opcode, the payload masked */
    static byte[] frame(int opcode, byte[] payload) {
        // Payloads of at most 125 bytes only, since the length is written into one header byte
        // next to the mask bit.
        byte[] mask = { 1, 2, 3, 4 };
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        frame.write(0x80 | payload.length);
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++)
            frame.write(payload[i] ^ mask[i % 4]);
        return frame.toByteArray();
    }

    @Test
    @Order(5)
    void webSocketPingGetsAPongAndASplitFrameIsRead() throws Exception {
        try (ServerSocket ws = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> LSP.serve(ws));
            server.setDaemon(true);
            server.start();
            try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), ws.getLocalPort())) {
                s.setSoTimeout(20_000);
                java.io.OutputStream out = s.getOutputStream();
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                out.write(("GET /lsp HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n"))
                    head.append((char) in.read());
                // Opcode 9 is a ping; the pong comes back as 0x8A, which is FIN with opcode 10,
                // and with an empty payload.
                out.write(frame(9, "hi".getBytes()));
                assertEquals(0x8A, in.read());
                assertEquals(0, in.read());
                byte[] request = frame(1, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"shutdown\",\"params\":null}".getBytes());
                // The first 20 bytes end inside the payload, after the 6 header bytes, and the
                // pause makes the server read the frame in two parts.
                out.write(request, 0, 20);
                out.flush();
                Thread.sleep(200);
                out.write(request, 20, request.length - 20);
                assertEquals(0x81, in.read());
                byte[] answer = new byte[in.read()];
                in.readFully(answer);
                assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}", new String(answer));
            }
        }
    }

    @Test
    @Order(6)
    @SuppressWarnings("deprecation")
    void ordsWorksheetsWorkOnTheOrdsConnection() throws Exception {
        // One JDBC connection serves both Lsp4Ords sessions; it is closed in finally, after both
        // clients.
        java.sql.Connection conn = java.sql.DriverManager.getConnection(connStr);
        try (ServerSocket ords = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                // Accepts two clients one after the other, and stops on any failure.
                for (int i = 0; i < 2; i++)
                    try (java.net.Socket s = ords.accept()) {
                        new Lsp4Ords(conn).connect(s.getInputStream(), s.getOutputStream());
                    } catch (Exception e) {
                        return;
                    }
            });
            server.setDaemon(true);
            server.start();
            // The helpers use the static client, so it is swapped for each session and restored in
            // finally for the tests that follow.
            FramedClient main = client;
            try {
                // the connection outlives a client: the second one queries on it too
                for (int i = 0; i < 2; i++)
                    try (FramedClient ordsClient = new FramedClient(ords.getLocalPort())) {
                        client = ordsClient;
                        client.request("initialize", "{\"rootUri\":\"" + uri(root) + "\"}");
                        String uri = open(root.resolve("ords.sql"), "select /*csv*/ id, name from emp;\n");
                        // The worksheet has no connect line but runs on the Lsp4Ords connection;
                        // its diagnostics offer the dissociate action.
                        assertTrue(opened.toJson().contains("Dissociate @Db connection from ORDS"), opened.toJson());
                        // Deleted first, so the check reads this session's output and not the
                        // first session's.
                        Files.deleteIfExists(root.resolve("ords.sql.output.csv"));
                        assertEquals("OK", text(execute(lens(uri, "Query:", 0)), "result"));
                        client.message("window/showMessage", "Query finished");
                        assertEquals("ID,NAME\n7839,KING\n", Files.readString(root.resolve("ords.sql.output.csv")));
                        // reparsed on the connection, the worksheet's table names are found in its schema
                        change(uri, "select /*csv*/ id, name from emp;\n");
                        // Requesting the lenses waits for the reparse to finish before the
                        // definition request.
                        lenses(uri);
                        // Character 30 lies inside "emp".
                        NamedValue definition = client.request("textDocument/definition", doc(uri).replace("}}", "},\"position\":{\"line\":0,\"character\":30}}"));
                        assertTrue(text(definition, "result", "uri").endsWith("/TABLES/EMP.sql"), definition.toJson());
                    }
            } finally {
                client = main;
                conn.close();
            }
        }
    }
}
