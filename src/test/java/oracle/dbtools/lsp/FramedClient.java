/*
 * Connects to a language server over loopback TCP. It writes Content-Length framed JSON-RPC
 * messages and reads the replies on a daemon thread into a shared list, guarded by that list's
 * monitor. next() takes the first matching message off the list or waits up to 20 seconds.
 * request() and message() build their matchers on it, while text() and get() walk parsed JSON by
 * key or index.
 */
package oracle.dbtools.lsp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.dbtools.parser.json.Interpreter;
import oracle.dbtools.parser.json.NamedValue;

/** A test client of the LSP and DAP servers: Content-Length framed JSON messages over TCP on 127.0.0.1. */
public class FramedClient implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Messages not yet claimed by next(), in arrival order. The reader thread appends to it and
     * next() removes from it, both while holding its monitor.
     */
    private final List<NamedValue> received = new ArrayList<>();
    /**
     * Each request takes the next id, starting at 1, so its response can be told apart.
     */
    private int id = 1;

    public FramedClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        // Reads header lines up to the blank line, takes the body length from Content-Length,
        // reads exactly that many bytes and parses them. It then wakes any waiting next(). A
        // closed socket ends the loop through the exception from line().
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int length = -1;
                    String line;
                    while (!(line = line(in)).isEmpty())
                        if (line.startsWith("Content-Length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                    NamedValue m = new Interpreter().eval(new String(in.readNBytes(length), StandardCharsets.UTF_8));
                    synchronized (received) {
                        received.add(m);
                        received.notifyAll();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection closed
            }
        });
        // As a daemon, the reader does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Returns one header line without its line ending: "Content-Length: 12\r\n" gives
     * "Content-Length: 12", and the blank "\r\n" that ends the headers gives "". End of stream
     * before a newline throws.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0)
                throw new IOException("closed");
            if (c != '\r')
                ret.write(c);
        }
        return ret.toString(StandardCharsets.UTF_8);
    }

    /** Sends the message; the headers (e.g. Content-Type: ...) follow the Content-Length */
    public void send(String json, String... headers) throws IOException {
        // The length counts UTF-8 bytes, not characters: "é" adds 2.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("Content-Length: " + body.length + "\r\n");
        for (String h : headers)
            head.append(h).append("\r\n");
        // The blank line separates the headers from the body.
        out.write((head + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** @return the first message received (now or within 20 s) that matches, taken off the received ones */
    public NamedValue next(Predicate<NamedValue> match) throws InterruptedException {
        // A fixed deadline, so time spent on messages that don't match counts against the same 20
        // seconds.
        long end = System.currentTimeMillis() + 20_000;
        synchronized (received) {
            while (true) {
                for (NamedValue m : received)
                    if (match.test(m)) {
                        // Returning at once after the removal ends the iteration, so the list is
                        // not walked any further once it has changed.
                        received.remove(m);
                        return m;
                    }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("no such message; received " + received);
                // Releases the monitor until the reader adds a message or the time left runs out;
                // the loop then scans every message again, including older ones that did not
                // match.
                received.wait(left);
            }
        }
    }

    /** Sends an LSP request; @return its response */
    public NamedValue request(String method, String params) throws IOException, InterruptedException {
        int rid = id++;
        send("{\"jsonrpc\":\"2.0\",\"id\":" + rid + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
        // A response has no "method" key and carries the request's id; the id is compared as text,
        // so the number 3 matches "3".
        return next(m -> m.child("\"method\"") == null && ("" + rid).equals(text(m, "id")));
    }

    public void notify(String method, String params) throws IOException {
        send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}");
    }

    /** @return the notification or request of the server with this method whose JSON contains the text */
    public NamedValue message(String method, String containing) throws InterruptedException {
        // Matches server requests and notifications by method, and by a substring of their whole
        // JSON, such as a document URI.
        return next(m -> method.equals(text(m, "method")) && m.toJson().contains(containing));
    }

    /** @return the value at the path of keys (array indexes as numbers), unquoted */
    public static String text(NamedValue v, Object... path) {
        NamedValue n = get(v, path);
        return n == null ? null : n.valueString();
    }

    /**
     * Follows the path one step at a time: an Integer indexes into an array and anything else
     * looks up a quoted key. get(m, "result", 0) gives m.result[0]; any missing step, or a value
     * that is not a composite, gives null.
     */
    public static NamedValue get(NamedValue v, Object... path) {
        for (Object p : path) {
            if (v == null || v.composite == null)
                return null;
            v = p instanceof Integer ? v.composite.get((Integer) p) : v.child("\"" + p + "\"");
        }
        return v;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the reader's next read fail, which ends that thread.
        socket.close();
    }
}
