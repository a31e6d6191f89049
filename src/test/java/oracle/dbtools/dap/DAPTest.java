/*
 * Runs the SQL debug adapter against a language server in the same JVM, with an H2 database server
 * behind them; both talk framed JSON over loopback sockets. The class sets up the language server
 * once. It opens a script and runs that script's "Establish Connection" code lens, so that every
 * later debug session finds a connected document. Each test then gets a fresh debug adapter socket
 * and client. It drives them through the request and event helpers, which pick replies by sequence
 * number or by event name. The seq counter numbers the requests a test sends.
 */
package oracle.dbtools.dap;

import static oracle.dbtools.lsp.FramedClient.get;
import static oracle.dbtools.lsp.FramedClient.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.lsp.FramedClient;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.Util;
import oracle.jdbc.stub.Server;

/** The debug adapter with the language server in the same JVM, as the LSP start runs them. */
class DAPTest {
    /**
     * Static, so one temporary directory lasts for the whole class and holds the database files,
     * the workspace root and every script the tests write.
     */
    @TempDir
    static Path dir;
    static org.h2.tools.Server db;
    static ServerSocket lspSocket;
    static FramedClient lsp;
    static String connStr;
    static String debugUri;
    /**
     * Per-test socket and client, opened in startDap and closed in stopDap, so no test sees
     * another test's debug session.
     */
    ServerSocket dapSocket;
    FramedClient dap;
    /**
     * Sequence number of the next DAP request; request takes the current value and increments it,
     * then matches the reply's request_seq against the value it sent.
     */
    int seq = 1;

    /** Serves one connection of the socket on a thread */
    static void serve(ServerSocket socket, boolean debugAdapter) {
        // The thread accepts a single connection, so each listening socket serves exactly one
        // client, and the session runs until its streams end.
        Thread t = new Thread(() -> {
            try (Socket s = socket.accept()) {
                if (debugAdapter)
                    new DAP().connect(s.getInputStream(), s.getOutputStream());
                else
                    new LSP().connect(s.getInputStream(), s.getOutputStream());
            } catch (IOException | RuntimeException e) {
                // session ended
            }
        });
        // A daemon thread, so a session still blocked on reading does not keep the JVM running
        // once the tests finish.
        t.setDaemon(true);
        t.start();
    }

    @BeforeAll
    static void startLsp() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back for the JDBC URL on
        // the next line.
        db = Server.start(0, dir.resolve("db").toString());
        connStr = "jdbc:oracle:thin:@127.0.0.1:" + db.getPort() + "/dap?user=hr&password=hr";
        lspSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serve(lspSocket, false);
        lsp = new FramedClient(lspSocket.getLocalPort());
        lsp.request("initialize", "{\"rootUri\":\"" + dir.toUri().toString().replaceAll("/$", "") + "\"}");
        debugUri = dir.resolve("debug.sql").toUri().toString();
        open("debug.sql", "connect \"" + connStr + "\"\ncreate table dbg (x number);\ninsert into dbg values (42);\nselect x from dbg;\n");
        // Finds the lens titled "Establish Connection" and runs the first argument of its command
        // through execute.
        execute(text(codeLens(debugUri, "Establish Connection"), "command", "arguments", 0));
        // Blocks until a window/showMessage notification containing "Connected to" arrives, so the
        // tests start only after the connection is made.
        lsp.message("window/showMessage", "Connected to");
    }

    @AfterAll
    static void stopLsp() throws IOException {
        // The client is closed first, then the listening socket, and the database last, because
        // the language server's session still uses it.
        lsp.close();
        lspSocket.close();
        db.stop();
    }

    @BeforeEach
    void startDap() throws IOException {
        dapSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serve(dapSocket, true);
        dap = new FramedClient(dapSocket.getLocalPort());
    }

    @AfterEach
    void stopDap() throws IOException {
        dap.close();
        dapSocket.close();
    }

    /** @return the response to the DAP request */
    NamedValue request(String command, String arguments) throws Exception {
        int s = seq++;
        // The JSON is built by concatenation, so arguments must already be valid JSON object text;
        // it is inserted unquoted.
        dap.send("{\"command\":\"" + command + "\",\"arguments\":" + arguments + ",\"type\":\"request\",\"seq\":" + s + "}");
        // Only a response whose request_seq equals the number just sent is returned; for example,
        // with s = 3 any event or other response in between is passed over until request_seq "3"
        // appears.
        return dap.next(m -> "response".equals(text(m, "type")) && ("" + s).equals(text(m, "request_seq")));
    }

    NamedValue event(String event) throws InterruptedException {
        // Matches on both type "event" and the event name, so a response whose fields look similar
        // is never taken for an event.
        return dap.next(m -> "event".equals(text(m, "type")) && event.equals(text(m, "event")));
    }

    /** Opens the document in the LSP session; @return the diagnostics published */
    static NamedValue open(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        // The file is also written to disk because setBreakpoints later names it by path, not by
        // URI.
        Files.writeString(file, text);
        String uri = file.toUri().toString();
        // The text goes through Util.sugarcoatText before it is placed between JSON quotes,
        // because the raw script contains quotes and newlines.
        lsp.notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"text\":\"" + Util.sugarcoatText(text) + "\"}}");
        return lsp.message("textDocument/publishDiagnostics", uri);
    }

    static NamedValue codeLens(String uri, String title) throws Exception {
        // Asks for the document's code lenses and returns the first one whose command title equals
        // the title given.
        for (NamedValue l : get(lsp.request("textDocument/codeLens", "{\"textDocument\":{\"uri\":\"" + uri + "\"}}"), "result").composite)
            if (text(l, "command", "title").equals(title))
                return l;
        // The error carries the missing title, so a failed lookup shows which lens was expected.
        throw new AssertionError(title);
    }

    static void execute(String argument) throws Exception {
        // Always runs arbori.oneLinerCommand, with the argument as its single string argument.
        lsp.request("workspace/executeCommand", "{\"command\":\"arbori.oneLinerCommand\",\"arguments\":[\"" + Util.sugarcoatText(argument) + "\"]}");
    }

    @Test
    void scriptStopsAtBreakpointShowsVariablesAndRunsToTheEnd() throws Exception {
        lsp.request("textDocument/codeLens", "{\"textDocument\":{\"uri\":\"" + debugUri + "\"}}"); // the debugged document is the one addressed last
        assertEquals("true", text(request("initialize", "{\"adapterID\":\"sql\"}"), "body", "supportsConfigurationDoneRequest"));
        event("initialized");
        assertEquals("true", text(request("launch", "{}"), "success"));
        NamedValue bp = request("setBreakpoints", "{\"source\":{\"path\":\"" + dir.resolve("debug.sql") + "\"},\"breakpoints\":[{\"line\":3}]}");
        assertEquals("{\"verified\":true,\"line\":3}", get(bp, "body", "breakpoints", 0).toJson());
        assertEquals("true", text(request("configurationDone", "{}"), "success"));

        assertEquals("entry", text(event("stopped"), "body", "reason"));
        event("continued");
        NamedValue stopped = event("stopped");
        assertEquals("breakpoint", text(stopped, "body", "reason"));
        assertEquals("1", text(stopped, "body", "threadId"));
        assertEquals("SQL Debugger single thread", text(request("threads", "{}"), "body", "threads", 0, "name"));
        assertEquals("3", text(request("stackTrace", "{\"threadId\":1,\"startFrame\":0,\"levels\":20}"), "body", "stackFrames", 0, "line"));

        request("next", "{\"threadId\":1}");
        event("stopped");
        event("continued");
        assertEquals("step", text(event("stopped"), "body", "reason"));
        assertEquals("4", text(request("stackTrace", "{\"threadId\":1,\"startFrame\":0,\"levels\":20}"), "body", "stackFrames", 0, "line"));
        request("scopes", "{\"frameId\":0}");
        NamedValue variables = request("variables", "{\"variablesReference\":1000}");
        assertEquals("{\"name\":\"ROWCOUNT\",\"value\":1,\"variablesReference\":0}", get(variables, "body", "variables", 0).toJson());
        assertEquals("1", text(request("evaluate", "{\"expression\":\"rowcount\",\"frameId\":0}"), "body", "result"));

        assertEquals("true", text(request("continue", "{\"threadId\":1}"), "success"));
        event("terminated");
        event("exited");
        assertEquals("true", text(request("disconnect", "{}"), "success"));
    }

    @Test
    void requestsWithMoreHeadersAndFieldsInAnyOrderAreAnswered() throws Exception {
        int s = seq++;
        // The second argument adds a Content-Type header line, and the JSON fields come in a
        // different order than the ones request builds.
        dap.send("{\"type\":\"request\",\"seq\":" + s + ",\"command\":\"threads\",\"arguments\":{}}",
                "Content-Type: application/vscode-jsonrpc; charset=utf-8");
        NamedValue threads = dap.next(m -> "response".equals(text(m, "type")) && ("" + s).equals(text(m, "request_seq")));
        assertEquals("SQL Debugger single thread", text(threads, "body", "threads", 0, "name"));
        int t = seq++;
        // A second ordering with no extra header must be answered as well, echoing command
        // "threads".
        dap.send("{\"seq\":" + t + ",\"type\":\"request\",\"command\":\"threads\",\"arguments\":{}}");
        assertEquals("threads", text(dap.next(m -> "response".equals(text(m, "type")) && ("" + t).equals(text(m, "request_seq"))), "command"));
    }

    @Test
    void resentBreakpointsReplaceTheFilesBreakpoints() throws Exception {
        lsp.request("textDocument/codeLens", "{\"textDocument\":{\"uri\":\"" + debugUri + "\"}}");
        request("initialize", "{}");
        request("launch", "{}");
        String source = "{\"source\":{\"path\":\"" + dir.resolve("debug.sql") + "\"},\"breakpoints\":";
        request("setBreakpoints", source + "[{\"line\":3}]}");
        NamedValue bp = request("setBreakpoints", source + "[{\"line\":4}]}");
        assertEquals("[{\"verified\":true,\"line\":4}]", get(bp, "body", "breakpoints").toJson());
        request("configurationDone", "{}");
        // Waits for any message whose body reason is "breakpoint", passing over the entry stop and
        // the continued event on the way.
        assertEquals("breakpoint", text(dap.next(m -> "breakpoint".equals(text(m, "body", "reason"))), "body", "reason"));
        assertEquals("4", text(request("stackTrace", "{\"threadId\":1,\"startFrame\":0,\"levels\":20}"), "body", "stackFrames", 0, "line"));
        request("continue", "{\"threadId\":1}");
        event("terminated");
        request("disconnect", "{}");
    }

    @Test
    void procedureGetsAStarterBlock() throws Exception {
        // A procedure with a NUMBER parameter and a VARCHAR2 parameter with a default; its first
        // diagnostic leads to the code action that prepares a starter block.
        NamedValue diagnostics = open("raise.sql", "create or replace procedure raise_salary(p_id in number, p_pct varchar2 default 'ten') is\n"
                + "begin\n  null;\nend;\n/\n");
        String uri = text(diagnostics, "params", "uri");
        NamedValue associate = get(diagnostics, "params", "diagnostics", 0);
        NamedValue actions = lsp.request("textDocument/codeAction", "{\"textDocument\":{\"uri\":\"" + uri + "\"},\"context\":{\"diagnostics\":["
                + associate.toJson() + "]}}");
        // Runs the first argument of the first code action's command, the same way the connection
        // lens is run.
        execute(text(actions, "result", 0, "command", "arguments", 0));

        request("initialize", "{}");
        // With a procedure selected, configurationDone fails instead of running; the message names
        // the generated file "debug raise_salary.sql" in dir.
        NamedValue done = request("configurationDone", "{}");
        assertEquals("false", text(done, "success"));
        assertTrue(text(done, "message").startsWith("Generated starter block: "), done.toJson());
        // Each parameter becomes a local variable of its type, with VARCHAR2 given length 2000,
        // and the call passes them in declaration order.
        assertEquals("/* Auto generated starter block. */\n/* Please amend the call arguments before running or debuging. */\n"
                + "declare\n   p_id number;\n   p_pct varchar2(2000);\nbegin\n   raise_salary(p_id, p_pct);\nend;\n",
                Files.readString(dir.resolve("debug raise_salary.sql")));

        // An unsupported command is answered with the error text in body.error rather than by
        // closing the session.
        assertEquals("Unrecognized method restartFrame", text(request("restartFrame", "{}"), "body", "error"));
    }
}
