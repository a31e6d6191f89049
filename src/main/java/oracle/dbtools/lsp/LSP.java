/*
 * Runs a language server for one client at a time on a loopback port: serve accepts a socket and
 * hands its streams to a new LSP's connect. connect starts a reader thread that turns frames into
 * Message objects through nextToken and parseMessage and queues them, while the calling thread
 * takes them in order and passes each to dispatch. dispatch finds the document's BackgroundParser
 * and answers through respond or error. Every outgoing message goes through the synchronized
 * write, so answers from the dispatching thread and pongs from the reader never interleave on the
 * shared send stream. The static current points to the last connected LSP, so static helpers can
 * reach its client.
 */
package oracle.dbtools.lsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.Completer;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.dap.DAP;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.CodeAction;
import oracle.dbtools.lsp.features.Command;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.SemanticTokens;
import oracle.dbtools.lsp.features.WorkspaceEdit;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.json.Interpreter;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.util.Service;

/**
 * The language server: LSP JSON-RPC over a TCP connection on 127.0.0.1, in Content-Length frames (or in
 * WebSocket frames when the connection starts with an HTTP upgrade). A reader thread puts the client's
 * messages on a queue; the connection's thread takes them off and dispatches them to the documents' parsers.
 * <br>
 * Start: {@code java oracle.dbtools.lsp.LSP [port [dapPort]]}; it also starts the debug adapter (DAP) on a thread.
 */
public class LSP {
	public static final Logger Log = Logger.getLogger("main");
	static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Unchecked so it can rise from readLine and nextToken through callers that declare only
	 * IOException; the reader loop in connect catches it and stops reading.
	 */
	@SuppressWarnings("serial")
	static class EndOfStream extends RuntimeException {
	}

	/** the first character of a document: where the connection pseudo-diagnostics go */
	public static Range oneRange = new Range(new Position(0, 0), new Position(0, 1));
	/** a whole document */
	public static Range fullRange = new Range(new Position(0, 0), new Position(999999, 0));
	/** the document start */
	public static Range zeroRange = new Range(new Position(0, 0), new Position(0, 0));

	/**
	 * Default port for main; the first command-line argument replaces it.
	 */
	static int port = 4711;
	/**
	 * Written by connect and read by getServer and windowShowMessage from other threads, hence
	 * volatile; each new connection replaces the earlier one.
	 */
	private static volatile LSP current;

	LanguageServer server;
	/**
	 * The connection's output, set at the start of connect before the reader starts; writes to it
	 * hold this object's monitor so frames go out whole.
	 */
	private OutputStream send;
	/**
	 * Null until an HTTP upgrade arrives; from then on nextToken reads and write writes WebSocket
	 * frames instead of Content-Length frames.
	 */
	private WebSocket webSocket;
	/**
	 * Ids for the requests the server sends to the client, starting at 1 and rising by one per
	 * request.
	 */
	private final AtomicInteger requestId = new AtomicInteger(1);

	/**
	 * Overridable hook: connect calls it once per connection, so a subclass can supply its own
	 * LanguageServer.
	 */
	protected LanguageServer initServer() {
		return new LanguageServer(this);
	}

	/** @return the language server of the client connected last */
	public static LanguageServer getServer() {
		// Reads the volatile field once, so the null check and the dereference see the same
		// instance.
		LSP lsp = current;
		return lsp == null ? null : lsp.server;
	}

	// ---------------------------------------------------------------- transport

	/** @return the next message body; EndOfStream when the client closed the connection */
	String nextToken(InputStream in) throws IOException {
		// In WebSocket mode control frames are handled here: a pong token makes the server answer
		// on the send stream under the same monitor as write, a pause or close token ends the
		// stream, and ignorable frames are skipped until a data frame's text arrives.
		if (webSocket != null) {
			while (true) {
				String token = webSocket.unframe(in);
				if (WebSocket.pong.equals(token))
					synchronized (this) {
						webSocket.pong(send);
					}
				else if (WebSocket.ignoreAndPause.equals(token) || WebSocket.closeFrame.equals(token))
					throw new EndOfStream();
				else if (!WebSocket.ignore.equals(token))
					return token;
			}
		}
		// Otherwise headers are read line by line up to the empty line, and only Content-Length is
		// used. For "Content-Length: 58" and then an empty line, exactly 58 body bytes are read.
		int length = -1;
		String line;
		boolean first = true;
		while (!(line = readLine(in)).isEmpty()) {
			// Only the first line of a message can start an HTTP upgrade; after the handshake the
			// recursive call reads the first WebSocket frame.
			if (first && line.startsWith("GET ")) {
				upgrade(in);
				return nextToken(in);
			}
			first = false;
			// Matches the 15 characters of "Content-Length:" ignoring case, so "content-length:
			// 12" counts too; a later header of that name overrides an earlier one.
			if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
				length = Integer.parseInt(line.substring(15).trim());
		}
		// A header block without a length cannot be framed; the reader in connect logs this
		// IOException and keeps reading.
		if (length < 0)
			throw new IOException("Content-Length header missing");
		byte[] body = in.readNBytes(length);
		// readNBytes returns fewer bytes only at end of stream, so a body cut short by a closed
		// connection ends the session.
		if (body.length < length)
			throw new EndOfStream();
		return new String(body, UTF_8);
	}

	/**
	 * Reads bytes up to '\n', dropping every '\r', so both CRLF and LF end a line. The bytes are
	 * decoded as UTF-8 only at the end, so multi-byte characters are decoded whole. End of stream
	 * before the newline throws EndOfStream, even in the middle of a line.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				throw new EndOfStream();
			if (c != '\r')
				line.write(c);
		}
		return line.toString(UTF_8);
	}

	/**
	 * Answers the HTTP upgrade request to WebSocket; the messages then come in WebSocket frames. A browser's
	 * request from a page that is not served by this machine (its Origin) is refused and the connection ends.
	 */
	private void upgrade(InputStream in) throws IOException {
		// Scans the remaining request headers. The key is stored under the secKey name whatever
		// casing the client used, followed by the rest of the line after the name.
		String key = null, origin = null, line;
		while (!(line = readLine(in)).isEmpty())
			if (line.regionMatches(true, 0, WebSocket.secKey + ":", 0, WebSocket.secKey.length() + 1))
				key = WebSocket.secKey + line.substring(WebSocket.secKey.length());
			else if (line.regionMatches(true, 0, "Origin:", 0, 7))
				origin = line.substring(7).trim();
		if (key == null)
			throw new IOException("WebSocket upgrade without " + WebSocket.secKey);
		if (origin != null && !origin.matches("https?://(localhost|127\\.0\\.0\\.1|\\[::1\\])(:\\d+)?")) {
			send.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
			throw new EndOfStream();
		}
		// NoSuchAlgorithmException is checked, so it is rethrown as an IOException to fit the
		// reader's handling.
		try {
			WebSocket.upgrade(key, send);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		// Set only after the handshake answer is written, so that answer goes out as plain HTTP
		// and everything after it is framed.
		webSocket = new WebSocket();
	}

	/** Writes a message after checking it is JSON; @return false when it is not (and was not sent) */
	synchronized boolean write(String json) {
		try {
			new Interpreter().eval(json);
		} catch (IllegalArgumentException e) {
			Log.log(Level.SEVERE, "Invalid JSON not sent: " + e.getMessage() + ": " + json);
			return false;
		}
		try {
			if (webSocket != null)
				webSocket.writeClient(send, json);
			else {
				byte[] body = json.getBytes(UTF_8);
				send.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
				send.write(body);
			}
			send.flush();
		} catch (IOException e) {
			Log.log(Level.WARNING, e.getMessage(), e);
		}
		return true;
	}

	void respond(int id, String resultJson) {
		// A result that is not valid JSON is replaced by an internal-error answer (-32603) for the
		// same id, so the client still gets a response.
		if (!write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + resultJson + "}"))
			error(id, -32603, "Invalid JSON in response");
	}

	void error(Integer id, int code, String message) {
		// A null id is concatenated as the JSON literal null; parse errors, whose request id is
		// unknown, are reported that way.
		write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":" + code + ",\"message\":\"" + Util.sugarcoatText(message) + "\"}}");
	}

	void notifyClient(String method, String paramsJson) {
		write("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + paramsJson + "}");
	}

	void requestClient(String method, String paramsJson) {
		write("{\"jsonrpc\":\"2.0\",\"id\":" + requestId.getAndIncrement() + ",\"method\":\"" + method + "\",\"params\":" + paramsJson + "}");
	}

	static Message parseMessage(String token) {
		// Member names keep their quotes, hence case labels such as "\"id\"". A message that is
		// not an object throws IllegalArgumentException, and so does a non-numeric id, because
		// NumberFormatException is a subclass; the reader answers both with -32700. Unknown
		// members are ignored, and error is kept only as JSON text.
		NamedValue json = new Interpreter().eval(token);
		if (json.composite == null || json.array)
			throw new IllegalArgumentException("JSON-RPC message must be an object");
		Message ret = new Message();
		for (NamedValue el : json.composite) {
			switch (el.name) {
			case "\"jsonrpc\"": ret.jsonrpc = el.valueString(); break;
			case "\"id\"": ret.id = Integer.parseInt(el.valueString()); break;
			case "\"method\"": ret.method = el.valueString(); break;
			case "\"params\"": ret.params = el; break;
			case "\"result\"": ret.result = el; break;
			case "\"error\"": ret.error = el.toJson(); break;
			default:
			}
		}
		return ret;
	}

	/** Serves the client on the streams until it closes the connection or sends exit */
	public void connect(InputStream receive, OutputStream send) {
		// Set before the reader starts, since its pongs and parse-error answers write through it.
		this.send = send;
		server = initServer();
		// Makes this the connection the static helpers use, replacing any earlier one.
		current = this;
		// Bounded at 100 messages: when dispatch falls behind, put blocks the reader, so input is
		// not read faster than it is handled.
		ArrayBlockingQueue<Object> pending = new ArrayBlockingQueue<>(100);
		// A private sentinel put after the reader stops, so the take loop below can end without a
		// special message type.
		Object endOfStream = new Object();
		Thread reader = new Thread("LSP reader") {
			@Override
			public void run() {
				while (true) {
					try {
						String token = nextToken(receive);
						Log.fine("lsp >>> " + token);
						try {
							Message m = parseMessage(token);
							// Messages carrying an error, and unprocessable ones, are not
							// dispatched; they are only logged with their id.
							if (m.isProcessable() && m.error == null)
								pending.put(m);
							else
								Log.fine("client answered " + m.id + (m.error == null ? "" : ": " + m.error));
						} catch (IllegalArgumentException e) {
							// Answered with a null id because the request id may not have been
							// read.
							error(null, -32700, "Parse error: " + e.getMessage());
						}
					} catch (EndOfStream e) {
						break;
					} catch (IOException e) {
						Log.log(Level.WARNING, e.getMessage());
						// Other IO errors, such as a missing Content-Length, skip one message; a
						// SocketException means the connection is gone.
						if (e instanceof java.net.SocketException)
							break;
					} catch (InterruptedException e) {
						break;
					}
				}
				try {
					pending.put(endOfStream);
				} catch (InterruptedException e) {
					Log.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		};
		// Daemon, so a reader blocked on a dead stream does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		try {
			while (true) {
				Object r = pending.take();
				// Messages are dispatched one at a time, in arrival order, on this thread, so
				// handlers never run at the same time as each other.
				if (r == endOfStream)
					return;
				Message m = (Message) r;
				// exit ends the session at once, without an answer; shutdown is answered in
				// dispatch.
				if ("exit".equals(m.method))
					return;
				try {
					dispatch(m);
				} catch (Exception e) {
					Log.log(Level.SEVERE, e.getMessage(), e);
					// Only requests, which have a non-negative id, get an error answer; a failing
					// notification is only logged.
					if (0 <= m.id)
						error(m.id, -32603, e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		} catch (InterruptedException e) {
			Log.log(Level.WARNING, e.getMessage(), e);
		} finally {
			// However the loop ended, every document parser is told to quit and every established
			// JDBC connection is closed, so a later client starts without them.
			for (BackgroundParser p : server.parsers.values())
				p.quit = true;
			for (Object c : server.establishedConnections.values())
				if (c instanceof java.sql.Connection)
					LanguageServer.close((java.sql.Connection) c);
		}
	}

	// ---------------------------------------------------------------- requests

	private static String string(NamedValue v, String... path) {
		// Follows the keys from v, adding the quotes that member names keep; a missing step or a
		// JSON null gives null. With the path "textDocument", "uri" it returns the document's uri
		// string.
		for (String key : path) {
			if (v == null)
				return null;
			v = v.child("\"" + key + "\"");
		}
		return v == null || "null".equals(v.atomic) ? null : v.valueString();
	}

	private static int number(NamedValue v, String... path) {
		// A missing value reaches Integer.parseInt as null and throws NumberFormatException, which
		// connect turns into an error answer.
		return Integer.parseInt(string(v, path));
	}

	/**
	 * A request on a document that is not open fails with an IOException, which connect answers as
	 * an internal error. Otherwise the document becomes the last addressed one, which
	 * executeCommand uses, and the call blocks until the parse is done so the answer reflects the
	 * current text.
	 */
	private BackgroundParser document(NamedValue params) throws IOException {
		String uri = string(params, "textDocument", "uri");
		BackgroundParser p = server.getParser(uri);
		if (p == null)
			throw new IOException("Document not open: " + uri);
		server.setLastUrl(uri);
		p.waitForParsingFinish();
		return p;
	}

	private static int offset(BackgroundParser p, NamedValue params) {
		return p.lineNo2CharPos0(number(params, "position", "line")) + number(params, "position", "character");
	}

	void dispatch(Message m) throws Exception {
		NamedValue params = m.params;
		String result;
		// A message without a method cannot be dispatched; it is answered with -32600 and whatever
		// id it had.
		if (m.method == null) {
			error(m.id, -32600, "Invalid request: no method");
			return;
		}
		switch (m.method) {
		case "initialize":
			server.rootUri = string(params, "rootUri");
			server.dictionaryUri = string(params, "initializationOptions", "dictionaryUri");
			// Without a dictionaryUri option, the dictionary lives under the workspace root.
			if (server.dictionaryUri == null)
				server.dictionaryUri = server.rootUri;
			// textDocumentSync 1 asks for full-text sync, which is why didChange takes whole
			// texts. The semantic-token legend comes from SemanticTokens' own type and modifier
			// arrays, so the type indices in token data match it.
			result = "{\"capabilities\":{\"textDocumentSync\":1,\"codeLensProvider\":{\"resolveProvider\":false},"
					+ "\"executeCommandProvider\":{\"commands\":[\"" + CodeLens.ARBORI_ONE_LINER_COMMAND + "\"]},"
					+ "\"documentSymbolProvider\":true,\"foldingRangeProvider\":true,\"definitionProvider\":true,"
					+ "\"completionProvider\":{\"triggerCharacters\":[\".\",\"[\"]},\"codeActionProvider\":true,"
					+ "\"semanticTokensProvider\":{\"legend\":{\"tokenTypes\":" + Util.toJson(SemanticTokens.semanticTokenTypes)
					+ ",\"tokenModifiers\":" + Util.toJson(SemanticTokens.semanticTokenModifiers) + "},\"full\":true}},"
					+ "\"serverInfo\":{\"name\":\"dbtools-lsp\"}}";
			break;
		case "shutdown":
			result = "null";
			break;
		case "textDocument/didOpen": {
			String uri = string(params, "textDocument", "uri");
			// Parsers are keyed by the quoted uri; reopening a uri replaces its parser and tells
			// the old one to quit.
			BackgroundParser p = BackgroundParser.factory(string(params, "textDocument", "text"), uri, server);
			BackgroundParser old = server.parsers.put(LanguageServer.quoted(uri), p);
			if (old != null)
				old.quit = true;
			server.setLastUrl(uri);
			// Notifications get no answer: after publishing diagnostics, the case returns instead
			// of breaking to respond.
			documentBump(p);
			return;
		}
		case "textDocument/didChange": {
			BackgroundParser p = server.getParser(string(params, "textDocument", "uri"));
			NamedValue changes = params.child("\"contentChanges\"");
			// With full sync each change carries the whole document, so only the last change
			// matters; an unknown document or an empty change list is ignored.
			if (p == null || changes == null || changes.composite.isEmpty())
				return;
			p.updateText(string(changes.composite.get(changes.composite.size() - 1), "text"));
			server.setLastUrl(p.docUrl);
			documentBump(p);
			return;
		}
		case "textDocument/didClose": {
			BackgroundParser p = server.parsers.remove(LanguageServer.quoted(string(params, "textDocument", "uri")));
			if (p != null)
				p.quit = true;
			return;
		}
		case "textDocument/codeLens": {
			BackgroundParser p = document(params);
			// Code lenses need the Arbori step to finish, not only the parse that document waits
			// for; null slots in the array are skipped.
			p.waitForArboriFinish();
			List<CodeLens> lenses = new ArrayList<>();
			for (CodeLens l : p.codeLens == null ? new CodeLens[0] : p.codeLens)
				if (l != null)
					lenses.add(l);
			result = Util.toJson(lenses);
			break;
		}
		case "workspace/executeCommand": {
			// Only the first argument is used; it is the back-quoted string that arguments splits.
			// A ResponseError from the command becomes a JSON-RPC error answer instead of a
			// result.
			String argument = string(params.child("\"arguments\"").composite.get(0));
			Object ret = executeCommand(string(params, "command"), argument);
			if (ret instanceof ResponseError) {
				ResponseError e = (ResponseError) ret;
				error(m.id, e.code, Util.cleanText(e.message));
				return;
			}
			result = ret == null ? "null" : Util.toJson(ret);
			break;
		}
		case "textDocument/documentSymbol": {
			BackgroundParser p = document(params);
			// An empty document is answered with an empty list, without touching its tree.
			result = p.src.isEmpty() ? "[]" : Util.toJson(p.filter(p.root));
			break;
		}
		case "textDocument/foldingRange":
			result = Util.toJson(document(params).foldingRanges);
			break;
		case "textDocument/semanticTokens/full":
			result = new SemanticTokens(document(params)).toJson();
			break;
		case "textDocument/definition": {
			BackgroundParser p = document(params);
			// Maps the cursor's character offset to a lexer token index, which the registry
			// resolves to a symbol and then to a location; no registry or no symbol gives a null
			// result.
			int token = LexerToken.char2lex(p.src, offset(p, params), true);
			SymbolContext symbol = p.getRegistry() == null ? null : p.getRegistry().getSymbol(token);
			Object ret = symbol == null ? null : p.getRegistry().locate(symbol);
			if (ret instanceof ResponseError) {
				error(m.id, ((ResponseError) ret).code, Util.cleanText(((ResponseError) ret).message));
				return;
			}
			result = ret == null ? "null" : Util.toJson(ret);
			break;
		}
		case "textDocument/completion": {
			BackgroundParser p = document(params);
			Completer c = p.getCompleter();
			result = (c == null ? new CompletionList() : c.complete(p.text, offset(p, params))).toJson();
			break;
		}
		case "textDocument/codeAction": {
			// Called only for its checks and its wait: a document that is not open fails here.
			document(params);
			List<CodeAction> actions = new ArrayList<>();
			NamedValue diagnostics = params.child("\"context\"").child("\"diagnostics\"");
			for (NamedValue d : diagnostics.composite) {
				String data = string(d, "data");
				// Only connection diagnostics become actions. Each action carries the diagnostic's
				// data unchanged as the command argument, so running it reaches the ASSOCIATE or
				// DISSOCIATE branch of executeCommand.
				if (data != null && (data.startsWith("`ASSOCIATE_CONNECTION`") || data.startsWith("`DISSOCIATE_CONNECTION`"))) {
					String title = string(d, "message");
					actions.add(new CodeAction(title, new Diagnostics[0], new Command(title, CodeLens.ARBORI_ONE_LINER_COMMAND, data)));
				}
			}
			result = Util.toJson(actions);
			break;
		}
		default:
			// Unknown requests get -32601; unknown notifications are ignored.
			if (0 <= m.id)
				error(m.id, -32601, "Method not found: " + m.method);
			return;
		}
		// Notifications have no id to answer, so only requests get the result.
		if (0 <= m.id)
			respond(m.id, result);
	}

	/** @return the back-quoted arguments of a one-liner command: `a` `b` `c` */
	static List<String> arguments(String argument) {
		// Collects the text inside each pair of back quotes and skips whatever lies between pairs.
		// "`Query` `[3,9)` `x`" gives Query, [3,9) and x, and a string without back quotes gives
		// an empty list. An odd number of back quotes throws.
		List<String> ret = new ArrayList<>();
		int from = argument.indexOf('`');
		while (0 <= from) {
			int to = argument.indexOf('`', from + 1);
			if (to < 0)
				throw new IllegalArgumentException("Unbalanced ` in " + argument);
			ret.add(argument.substring(from + 1, to));
			from = argument.indexOf('`', to + 1);
		}
		return ret;
	}

	/**
	 * Runs a code lens of the last addressed document (`class` `[from,to)` [`argument`]) or a connection code
	 * action (`ASSOCIATE_CONNECTION` `connect string`, `DISSOCIATE_CONNECTION`).
	 */
	Object executeCommand(String command, String argument) throws Exception {
		// Works on the document last addressed by a request, not on one named in the command.
		if (!CodeLens.ARBORI_ONE_LINER_COMMAND.equals(command))
			return new ResponseError(-32601, "Unknown command " + command, null);
		BackgroundParser p = server.getParser(server.getLastUrl());
		if (p == null)
			return new ResponseError(-32602, "No document", null);
		List<String> args = arguments(argument);
		if (args.isEmpty())
			return new ResponseError(-32602, "No command arguments", null);
		// A connection change affects every open document, so all of them are bumped to republish
		// diagnostics and refresh lenses.
		if ("ASSOCIATE_CONNECTION".equals(args.get(0))) {
			p.getRegistry().associateConnection(args.get(1));
			server.documentsBump();
			return "OK";
		}
		if ("DISSOCIATE_CONNECTION".equals(args.get(0))) {
			p.getRegistry().dissociateConnection();
			server.documentsBump();
			return "OK";
		}
		// Apart from the connection commands, the arguments are the lens class and its node
		// interval; "empty" is passed when the third argument is absent.
		if (args.size() < 2)
			return new ResponseError(-32602, "No node interval in " + argument, null);
		// Waits until the lenses exist; a lookup that throws, as for an interval no lens has,
		// becomes -32602.
		p.waitForArboriFinish();
		CodeLens lens;
		try {
			lens = CodeLens.find(p.codeLens, args.get(0), args.get(1), 2 < args.size() ? args.get(2) : "empty");
		} catch (Exception e) {
			return new ResponseError(-32602, "No such code lens: " + argument, null);
		}
		return lens.executeCommand();
	}

	// ---------------------------------------------------------------- server to client

	public static void windowShowMessage(String msg, int type) {
		// Does nothing before any client connects, and reaches only the last connected client.
		LSP lsp = current;
		if (lsp != null)
			lsp.notifyClient("window/showMessage", "{\"type\":" + type + ",\"message\":\"" + Util.sugarcoatText(msg) + "\"}");
	}

	/** Publishes the diagnostics of the document and asks the client to refresh the code lenses */
	public void documentBump(BackgroundParser parser) {
		// Waits for the parse so the published diagnostics match the current text, then asks the
		// client to fetch fresh lenses.
		parser.waitForParsingFinish();
		notifyClient("textDocument/publishDiagnostics", parser.publishDiagnostics().toJson());
		requestClient("workspace/codeLens/refresh", "null");
	}

	/** As {@link #documentBump(BackgroundParser)}; a document that is not open is read from its file first */
	public void documentBump(String url) {
		try {
			BackgroundParser p = server.getParser(url);
			// A document the client has not opened is read from disk and registered, so later
			// requests on that uri find it without a didOpen.
			if (p == null) {
				String uri = LanguageServer.unquoted(url);
				p = BackgroundParser.factory(Files.readString(path(uri), UTF_8), uri, server);
				server.parsers.put(LanguageServer.quoted(uri), p);
			}
			documentBump(p);
		} catch (IOException e) {
			Log.log(Level.WARNING, e.getMessage(), e);
			// Type 1 shows the failure to the user as an error.
			windowShowMessage(e.getMessage(), 1);
		}
	}

	static Path path(String uri) {
		return Paths.get(Service.cleanFileName(uri));
	}

	public void createFile(String uri, String text) {
		createFile(uri, text, true);
	}

	/** Writes the file (a file: URI) and, when show, asks the client to show it */
	public void createFile(String uri, String text, boolean show) {
		try {
			Path p = path(uri);
			// Missing parent folders are created first; a path without a parent is written as it
			// is.
			if (p.getParent() != null)
				Files.createDirectories(p.getParent());
			Files.writeString(p, text, UTF_8);
			// If the client has the file open, its parser gets the new text too, so lenses and
			// diagnostics follow the written file.
			BackgroundParser open = server.getParser(uri);
			if (open != null)
				open.updateText(text);
			if (show)
				requestClient("window/showDocument", "{\"uri\":\"" + Util.sugarcoatText(uri) + "\",\"takeFocus\":false}");
		} catch (IOException e) {
			Log.log(Level.SEVERE, e.getMessage(), e);
			windowShowMessage("Failed to write " + uri + ": " + e.getMessage(), 1);
		}
	}

	/** Asks the client to insert (replace the range with) the text in the document uri (quoted or not) */
	public void documentInsert(Range range, String uri, String text) {
		Map<Range, String> changes = new LinkedHashMap<>();
		// The uri may arrive quoted, as the parser map keys are, so it is unquoted before it goes
		// into the edit.
		changes.put(range, Util.sugarcoatText(text));
		requestClient("workspace/applyEdit", "{\"edit\":" + new WorkspaceEdit(LanguageServer.unquoted(uri), changes).toJson() + "}");
	}

	public void createDirectory(String uri) {
		try {
			Files.createDirectories(path(uri));
		} catch (IOException e) {
			Log.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- start

	/** Serves one client after the other until the socket is closed */
	static void serve(ServerSocket socket) {
		// Clients are served one after another: connect returns only when its client leaves, and
		// each client gets a new LSP. Closing the socket makes accept throw, and the loop then
		// ends without a warning. Any other throwable is logged, and the next client is accepted.
		while (!socket.isClosed()) {
			try (Socket connection = socket.accept()) {
				new LSP().connect(connection.getInputStream(), connection.getOutputStream());
			} catch (IOException e) {
				if (!socket.isClosed())
					Log.log(Level.WARNING, e.getMessage(), e);
			} catch (Throwable e) {
				Log.log(Level.SEVERE, "Error handling client: " + e.getMessage(), e);
			}
		}
	}

	/** @param args [port [dap port]] */
	public static void main(String[] args) throws Exception {
		if (0 < args.length)
			port = Integer.parseInt(args[0]);
		// The optional second argument is passed on as the debug adapter's only argument.
		String[] dapArgs = 1 < args.length ? new String[] { args[1] } : new String[0];
		Thread dap = new Thread("DAP") {
			@Override
			public void run() {
				try {
					DAP.main(dapArgs);
				} catch (Exception e) {
					Log.log(Level.SEVERE, "DAP: " + e.getMessage(), e);
				}
			}
		};
		// Daemon, so the debug adapter does not keep the process alive after serve ends.
		dap.setDaemon(true);
		dap.start();
		// Binds the loopback interface only, with a backlog of 50.
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("LSP listening on 127.0.0.1:" + socket.getLocalPort());
		serve(socket);
	}
}
