/*
 * Runs a Debug Adapter Protocol server on a loopback TCP socket. main accepts one connection at a
 * time and hands its streams to connect. A daemon reader thread reads Content-Length framed JSON
 * messages, parses them into Request objects and puts them on a bounded queue. The calling thread
 * polls that queue, dispatches each command to a DebugAdapter, and writes responses, error
 * responses and events back through writeClientSafely. When the stream ends or a disconnect
 * request arrives, connect exits by throwing, and main goes back to accepting.
 */
package oracle.dbtools.dap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.json.Interpreter;
import oracle.dbtools.parser.json.JsonEarley;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.Util;

public class DAP {

	/**
	 * When true, inbound and outbound messages are echoed to standard output, cut to 1000 or 2000
	 * characters.
	 */
	public static boolean logMessages = true;

	/**
	 * Reads header lines up to the blank line and returns the last line starting with
	 * "Content-Length: ", or "" if there is none. cnt counts back-to-back CR-LF pairs. For
	 * "Content-Length: 12\r\n\r\n", the first CR saves the line and sets cnt to 1, and the second
	 * CR, with no text between, breaks with both pairs consumed.
	 */
	private String readHeader(InputStream client) {
		StringBuilder line = new StringBuilder();
		String length = "";
		// handles \r\n
		char next = read(client);
		int cnt = 0;
		while (true) {
			if (next == '\r') {
				// assuming \n follows
				char last = read(client);
				// The character after each CR is always consumed; the assert checks that it is LF
				// only when Java assertions are enabled.
				assert last == '\n';
				if (cnt == 0) {
					// two cr-lf marks end of header
					if (line.toString().startsWith("Content-Length: ")) {
						length = line.toString();
					}
					line.setLength(0);
					cnt++;
					next = read(client);
				}
				else {
					break;
				}
			}
			else {
				cnt = 0;
				line.append(next);
				next = read(client);
			}
		}
		return length;
	}

	/**
	 * Returns the number after the prefix, or -1 for any other line, including the "" that
	 * readHeader returns. A non-numeric tail makes Integer.parseInt throw NumberFormatException.
	 */
	private int parseHeader(String header) {
		String contentLength = "Content-Length: ";
		if (header.startsWith(contentLength)) {
			String tail = header.substring(contentLength.length());
			return Integer.parseInt(tail);
		}
		else {
			// Content-Type: ...
			return -1;
		}
	}

	@SuppressWarnings("serial")
	static class EndOfStream extends RuntimeException {}

	/**
	 * Reads one byte and widens it to char, so a multi-byte UTF-8 character arrives as several
	 * chars. End of stream and IOException both become EndOfStream after logging.
	 */
	private char read(InputStream client) {
		int c;
		try {
			c = client.read();
			if (c == -1) {
				LOG.warning("Stream from DAP client has been closed, throwing kill exception...");
				throw new EndOfStream();
			}
		}
		catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new EndOfStream();
		}
		return (char)c;
	}

	/**
	 * Skips leading whitespace, then collects exactly byteLength bytes and decodes them as UTF-8.
	 * Each char came from a single byte, so the cast back to byte restores it. Example: with
	 * byteLength 2 and body "{}", '{' goes to index 0 and '}' to index 1, and i reaches 2 and
	 * breaks before any further read.
	 */
	private String readLength(InputStream client, int byteLength) {
		// ignore newline chars
		char next = read(client);
		while (Character.isWhitespace(next)) {
			next = read(client);
		}
		byte[] result = new byte[byteLength];
		int i = 0;
		while (true) {
			result[i] = (byte)next;
			// stop without reading past the end of the body
			if (++i == byteLength) {
				break;
			}
			next = read(client);
		}
		return new String(result, UTF_8);
	}

	// each token starts with a header: e.g. Content-Length: 173<crlf><crlf><bytes of json token>
	String nextToken(InputStream client) {
		// Returns one message body. A header block without Content-Length ends in AssertionError,
		// which the reader thread logs before reading the next header.
		String line = readHeader(client);
		int maybeLength = parseHeader(line);
		if (maybeLength != -1) {
			line = readLength(client, maybeLength);
			return line;
		}
		throw new AssertionError("maybeLength == -1");
	}

	ProtocolMessage parseMessage(String token) throws Exception {

		// Only the logged copy is cut to 1000 characters; the full token is parsed.
		String log = token;
		if (1000 < log.length()) {
			log = log.substring(0, 1000) + "...";
		}
		if (logMessages) {
			System.out.println("dap >>> " + log);
		}

		ProtocolMessage ret = null;
		// Member names and string atoms keep their surrounding double quotes, which is why the
		// comparisons below include escaped quotes.
		NamedValue message = new Interpreter().eval(token);
		List<NamedValue> elements = message.composite;

		// Members may come in any order: the first recognised member creates the Request and later
		// ones fill it in. If no member matches, null is returned.
		for (NamedValue el: elements) {
			if ("\"command\"".equals(el.name)) {
				String name = el.atomic;
				if (name.charAt(0) == '"' && name.charAt(0) == '"') {
					// Strips the quotes, so command holds initialize rather than "initialize".
					name = name.substring(1, name.length() - 1);
				}
				if (ret == null) {
					ret = new Request();
				}
				((Request)ret).command = name;
			}
			if ("\"arguments\"".equals(el.name)) {
				if (ret == null) {
					ret = new Request();
				}
				((Request)ret).arguments = el;
			}
			if ("\"type\"".equals(el.name)) {
				if (ret == null) {
					if ("\"request\"".equals(el.atomic)) {
						ret = new Request();
					}
					else if ("...".equals(el.atomic)) {
						ret = new Request();
					}
				}
				// The raw atom must equal the created message's type string, or AssertionError is
				// raised.
				if (!ret.type.equals(el.atomic)) {
					throw new AssertionError("ret.type=" + ret.type + " != el.atomic=" + el.atomic);
				}
			}
			if ("\"seq\"".equals(el.name)) {
				if (ret == null) {
					ret = new Request();
				}
				// A non-integer seq throws NumberFormatException out of this method.
				ret.seq = Integer.parseInt(el.valueString());
			}
		}

		return ret;
	}

	static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Passing this exact string as params to respond suppresses the response and only logs the
	 * cancellation.
	 */
	public static final String cancelResponse = "cancelResponse";

	// writes a Content-Length framed message to the client
	protected void writeClient(OutputStream client, String messageText) {

		// Convert message text to UTF8 encoded bytes.
		byte[] messageBytes = messageText.getBytes(UTF_8);

		// Generate TCP message header with encoded message length.
		String headerText = String.format(
			"Content-Length: %d\r\n\r\n",
			messageBytes.length
		);

		// Convert message header to bytes.
		byte[] headerBytes = headerText.getBytes(UTF_8);

		// Send message header bytes.
		try {
			// The header goes first, and its length counts UTF-8 bytes, not chars: a body "é" is
			// one char but two bytes, so the header says 2.
			client.write(headerBytes);

			// Send message body bytes.
			client.write(messageBytes);
		}
		catch (IOException e) {
			// Wrapped unchecked, so the failure propagates through respond, error and event to
			// their callers.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counter for responses and error responses, starting at 1. Events use the separate eseq, so
	 * the two series can repeat each other's numbers.
	 */
	long rseq = 1;

	/**
	 * Serializes params with Util.toJson and builds a Response from the next rseq, the request id,
	 * true, the command and the JSON.
	 */
	void respond(long requestId, String command, Object params) {
		// The constant is the receiver, so null params pass this test and go on to be serialized.
		if (cancelResponse.equals(params)) {
			LOG.log(Level.INFO, "requestId = " + requestId + "   canceled");
			return;
		}
		String jsonText = Util.toJson(params);
		String messageText = new Response(rseq++, requestId, true, command, null, jsonText).toJson();
		String log = messageText;
		if (2000 < log.length()) {
			log = log.substring(0, 2000) + "...";
		}
		if (logMessages) {
			System.out.println("   dap <<<  " + log);
		}

		// Every outbound message goes through writeClientSafely to the stream saved by connect.
		writeClientSafely(getSend(), messageText, requestId);
	}

	void error(long requestId, String command, String error) {
		// Uses the same rseq counter as successful responses.
		String messageText = new ErrorResponse(rseq++, requestId, command, error).toJson();
		String log = messageText;
		if (2000 < log.length()) {
			log = log.substring(0, 2000) + "...";
		}
		if (logMessages) {
			System.out.println("   dap error <<<  " + log);
		}

		writeClientSafely(getSend(), messageText, requestId);
	}

	/**
	 * Only logs at SEVERE; nothing is sent to the client. writeClientSafely uses this overload for
	 * its own failures.
	 */
	void error(String error) {
		DAP.LOG.log(Level.SEVERE, error);
	}

	/**
	 * Event sequence counter, starting at 1.
	 */
	long eseq = 1;

	void event(String event, Object body) {
		String jsonText = Util.toJson(body);
		// The body member is added only when toJson returns non-null. For eseq 3, event "stopped"
		// and JSON {"reason":"step"}, the text is
		// {"seq":3,"type":"event","event":"stopped","body":{"reason":"step"}}.
		String messageText = String.format(
			"{\"seq\":%d,\"type\":\"event\",\"event\":\"%s\""
				+ (jsonText != null? ",\"body\":" + jsonText: "")
			+ "}",
		eseq++, event);

		String log = messageText;
		if (2000 < log.length()) {
			log = log.substring(0, 2000) + "...";
		}
		if (logMessages) {
			System.out.println("   event:  " + log);
		}

		// Events answer no request, so -1 is passed as the request id.
		writeClientSafely(getSend(), messageText, -1);
	}

	/**
	 * Polled by messageApplied for a boolean result per request id.
	 */
	private Map<Integer, Boolean> applied = new HashMap<Integer, Boolean>();

	/**
	 * Formats a JSON-RPC 2.0 notification from method and the serialized params, and logs it cut
	 * to 1000 characters.
	 */
	public void notifyClient(OutputStream client, String method, Object params) {
		String jsonText = Util.toJson(params);
		String messageText = String.format("{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":%s}", method, jsonText);

		String log = messageText;
		if (1000 < log.length()) {
			log = log.substring(0, 1000) + "...";
		}
		if (logMessages) {
			System.out.println("FIXME: sent to client>> " + log);
		}
	}

	/**
	 * Messages under 100,000 chars are lexed and parsed with the JSON Earley grammar first. They
	 * are written only when no syntax error is found; otherwise an error is logged and nothing is
	 * sent. Larger messages skip the check.
	 */
	private void writeClientSafely(OutputStream client, String messageText, long requestId) {
		long t1 = System.currentTimeMillis();
		if (messageText.length() < 100_000) {
			try {
				// paranoia check: is it legal json?
				List<LexerToken> src = LexerToken.parse(messageText, false, 161);
				Parsed target = new Parsed(messageText, src, JsonEarley.jsonParser(), "top");
				if (target.getSyntaxError() != null) {
					error("Invalid JSON in response");
				}
				else {
					writeClient(client, messageText);
				}
			}
			catch (IOException e) {
				// An IOException from lexing is logged and that message is not sent.
				error(e.getMessage());
			}
		}
		else {
			writeClient(client, messageText);
		}
		long t2 = System.currentTimeMillis();
		// The measured time covers both the check and the write; anything over 100 ms is printed
		// to stderr.
		if (t1 + 100 < t2) {
			// timing info
			System.err.println("JSON parse time = " + (t2 - t1));

		}
	}

	/**
	 * Bounded to 10 entries, so put blocks the reader while the dispatcher lags. connect replaces
	 * it with a fresh queue.
	 */
	ArrayBlockingQueue<ProtocolMessage> pending = new ArrayBlockingQueue<>(10);
	/**
	 * Seq numbers named by cancel requests; each matching queued request is skipped once and its
	 * entry removed.
	 */
	LinkedList<Long> cancelled = new LinkedList<>();
	/**
	 * Static, so each connect replaces the adapter that getServer returns for every instance.
	 */
	private static DebugAdapter server = null;
	private OutputStream send;
	/**
	 * Set when connect starts a reader thread; acceptLspRequest refuses direct input while it is
	 * true.
	 */
	private boolean readingFromStream;

	static DebugAdapter getServer() {
		return server;
	}

	public OutputStream getSend() {
		return this.send;
	}

	void connect(InputStream receive, OutputStream send) {
		this.send = send;
		Program.resetCompiledPrograms();
		// send must be set first, because the adapter is given getSend().
		server = new DebugAdapter(this, getSend());
		// TODO: hoist to fields
		pending = new ArrayBlockingQueue<>(10);
		// Fresh sentinel object that the dispatch loop recognises with equals to end the
		// connection.
		ProtocolMessage endOfStream = new ProtocolMessage();
		// With a null receive no reader starts, and messages must arrive through acceptLspRequest.
		if (receive != null) {
			readingFromStream = true;
			class MessageReader implements Runnable {

				/**
				 * put may block while the queue is full. A failure returns false, so run keeps
				 * looping and tries again on the next failed read.
				 */
				private boolean kill() {
					DAP.LOG.info("Read stream has been closed, putting kill message onto queue...");
					try {
						pending.put(endOfStream);
						return true;
					}
					catch (Exception e) {
						DAP.LOG.log(Level.SEVERE, "Failed to put kill message onto queue, will try again...", e);
						return false;
					}
				}

				@Override
				public void run() {
					LOG.info("Placing incoming messages on queue...");
					// Each framed message is parsed and queued. Any other Throwable is logged, and
					// reading continues with the next header.
					while (true) {
						try {
							String token = nextToken(receive);
							if ("Connection: close" == token) {
								if (kill()) {
									return;
								}
							}
							acceptLspRequestImpl(token);
						}
						catch (EndOfStream e) {
							if (kill()) {
								return;
							}
						}
						catch (Throwable e) {
							DAP.LOG.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				}
			}
			// TODO: hoist to fields
			Thread reader = new Thread(new MessageReader(), "reader");
			// Daemon, so a blocked reader does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		LOG.info("Reading messages from queue...");
		while (true) {

			ProtocolMessage r = null;
			try {
				// Waits up to 100 ms; a null result just loops again.
				r = pending.poll(100, TimeUnit.MILLISECONDS);
			}
			catch (Exception e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
				continue;
			}

			if (r == null) {
				// poll timeout: no data currently available
				continue;
			}

			// The sentinel ends connect with a RuntimeException, which main catches before
			// accepting the next connection.
			if (r.equals(endOfStream)) {
				LOG.warning("Stream from client has been closed, exiting...");
				throw new RuntimeException("VT: exit");
			}

			if (r instanceof ErrorResponse) {
				ErrorResponse rr = (ErrorResponse)r;
				LOG.log(Level.SEVERE, "Not a request:" + rr.toJson());
				continue;
			}
			if (!(r instanceof Request)) {
				LOG.log(Level.SEVERE, r.getClass().getName() + " not instance of Request");
				continue;
			}
			Request rr = (Request)r;
			// Only logs once more than 5 cancelled ids are waiting.
			if (5 < cancelled.size()) {
				LOG.log(Level.INFO, "cancelled.size()=" + cancelled.size());
			}
			// A request named by an earlier cancel is dropped without any response.
			if (cancelled.contains(rr.seq)) {
				cancelled.remove(Long.valueOf(rr.seq)); // remove(Object obj), not remove(int index)
				if (logMessages) {
					System.out.println("cancelled request " + rr.seq);
				}
				continue;
			}

			try {
				// Each branch passes rr.arguments to the adapter and answers under the request's
				// seq. Unknown commands throw and receive an error response.
				if (rr.command.equals("cancel")) {
					String response = server.cancel(rr.arguments);
					// The adapter's cancel result must parse as a long naming the seq to skip; a
					// NumberFormatException becomes an error response.
					long seq = Long.parseLong(response);
					cancelled.addLast(seq);
					respond(r.seq, rr.command, null);
				}
				else if (rr.command.equals("configurationDone")) {
					Object response = server.configurationDone(rr.arguments);
					// configurationDone and evaluate may return an Exception instead of throwing;
					// its message becomes an error response.
					if (response instanceof Exception) {
						error(r.seq, rr.command, ((Exception)response).getMessage());
						continue;
					}
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("continue")) {
					String response = server.resume(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("initialize")) {
					String response = server.initialize(rr.arguments);
					respond(r.seq, rr.command, response);

					// The initialized event follows the initialize response after a 300 ms pause.
					Thread.sleep(300);
					event("initialized", null);
				}
				else if (rr.command.equals("launch") || rr.command.equals("attach")) {
					String response = server.launch(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("next")) {
					String response = server.next(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("setBreakpoints")) {
					String response = server.setBreakpoints(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("setExceptionBreakpoints")) {
					String response = server.setExceptionBreakpoints(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("stackTrace")) {
					String response = server.stackTrace(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("scopes")) {
					String response = server.scopes(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("stepIn")) {
					String response = server.stepIn(rr.arguments);
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("threads")) {
					String response = server.threads();
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("variables")) {
					String response = server.variables();
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("evaluate")) {
					Object response = server.evaluate(rr.arguments);
					if (response instanceof Exception) {
						error(r.seq, rr.command, ((Exception)response).getMessage());
						continue;
					}
					respond(r.seq, rr.command, response);
				}
				else if (rr.command.equals("disconnect")) {
					String response = server.disconnect(rr.arguments);
					respond(r.seq, rr.command, response);
					// Responds first, then ends the connection.
					throw new EndOfStream();
				}
				else {
					throw new Exception("Unrecognized method " + rr.command);
				}
			}
			catch (EndOfStream e) {
				// Rethrown so the generic handler below does not turn it into an error response.
				throw e;
			}
			catch (Exception e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
				// Any other failure is logged and reported to the client with the exception's
				// message.
				error(r.seq, rr.command, e.getMessage());
			}
		}
	}

	/**
	 * Feeds a message without a stream. This is only allowed when connect ran with a null receive.
	 */
	public ProtocolMessage acceptLspRequest(String jsonRpc) throws Exception, InterruptedException {
		if (readingFromStream || null == pending) {
			throw new IllegalStateException("Programmer Error(usage): Cannot accept a request directly if reading from an inputStream or if the queue is not initialized (created during LSP.connect)");
		}
		return acceptLspRequestImpl(jsonRpc);
	}

	/**
	 * Parses the message and queues it only if isProcessable; the message is returned either way.
	 * put blocks while the queue is full.
	 */
	private ProtocolMessage acceptLspRequestImpl(String jsonRpc) throws Exception, InterruptedException {
		ProtocolMessage message = parseMessage(jsonRpc);
		maybeProcessCancel(message);
		if (message.isProcessable()) {
			pending.put(message);
		}
		return message;
	}

	private void maybeProcessCancel(ProtocolMessage message) {
	}

	/**
	 * Checks applied every 100 ms up to 20 times, about 2 seconds, then throws AssertionError.
	 * Interrupts are ignored.
	 */
	public boolean messageApplied(int rid) {

		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
			if (applied.containsKey(rid)) {
				return applied.get(rid);
			}
		}
		// timeout
		throw new AssertionError("timeout");
	}

	public static final Logger LOG = Logger.getLogger("main");

	/**
	 * Default port; a single command-line argument replaces it.
	 */
	static int port = 4712;
	private static ServerSocket socket = null;

	public static void main(String[] args) throws Exception {
		// socket is static, so a second call in the same JVM returns at once.
		if (socket != null) {
			return;
		}

		String input = null;
		if (args.length == 1) {
			input = args[0];
		}

		if (input != null) {
            port = Integer.parseInt(input);
        }
		// Binds to the loopback address only, with a backlog of 50.
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		for (;;) {
			System.out.println("Listening port# " + port);
			// Connections are served one at a time in this thread; try-with-resources closes the
			// socket once connect throws.
			try (Socket connection = socket.accept()) {
				new DAP().connect(connection.getInputStream(), connection.getOutputStream());
			}
			catch (EndOfStream e) {
				System.out.println("End of stream: reinit");
			}
			catch (Throwable e) {
				// Any other failure is printed, and the loop accepts the next connection.
				System.err.println("Fatal error handling request: " + e.getMessage() + " -- reinit");
			}
		}
	}
}
