package oracle.dbtools.lsp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.dbtools.db.AdvancedConnectionSupport;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.ConnectionSupport;

/**
 * The state of one LSP session: the open documents with their parsers, the database connections the user
 * established (keyed by their connect string), the workspace and dictionary folders, and the document the
 * client addressed last.
 */
public class LanguageServer {
	private final LSP lsp;
	/** connect string -> Connection, or the Throwable of the failed attempt */
	public Map<String, Object> establishedConnections = new ConcurrentHashMap<>();
	/** quoted document URI -> its parser */
	public Map<String, BackgroundParser> parsers = new ConcurrentHashMap<>();
	public String rootUri;
	public String dictionaryUri;
	private volatile String lastUrl;
	private boolean history = false;
	final List<String> statementHistory = new LinkedList<>();

	public LanguageServer(LSP lsp) {
		this.lsp = lsp;
	}

	public LSP getLSP() {
		return lsp;
	}

	/**
	 * Parser keys are always quoted, so a URL that already starts with a quote is left as is and
	 * both forms find the same entry.
	 */
	static String quoted(String url) {
		return url.startsWith("\"") ? url : "\"" + url + "\"";
	}

	/**
	 * Strips one pair of quotes only when both ends carry one; a lone quote character (length 1)
	 * is returned unchanged.
	 */
	static String unquoted(String s) {
		return s.startsWith("\"") && s.endsWith("\"") && 1 < s.length() ? s.substring(1, s.length() - 1) : s;
	}

	static {
		// quoted "jdbc:..." names are opened (and kept) by the advanced connection resolver
		ConnectionSupport.setConnectionSupportImplementation(new AdvancedConnectionSupport());
	}

	/**
	 * @param name a connect string of an established connection, or a name the connection resolver knows: a
	 *             quoted "jdbc:..." URL (opened once and kept) or a named connection
	 * @return the Connection, the Throwable of a failed attempt, or null when nothing is known by that name
	 */
	public Object getConnection(String name) {
		if (name == null)
			return null;
		// Connection keys are unquoted, so "a" and the quoted "a" find the same entry; the
		// resolver is asked only when nothing is stored.
		Object ret = establishedConnections.get(unquoted(name));
		if (ret != null)
			return ret;
		try {
			return ConnectionResolver.getConnection(name);
		} catch (Exception e) {
			// A failure is returned, not thrown, like the Throwable values the map holds; it is
			// not stored, so the next call tries again.
			return e;
		}
	}

	/** @return the parser of the open document url (quoted or not), null when it is not open */
	public BackgroundParser getParser(String url) throws IOException {
		return url == null ? null : parsers.get(quoted(url));
	}

	public void addConnection(String connStr, Object connection) {
		// A replaced Connection is closed unless the same object is put again, so re-adding a live
		// connection keeps it open.
		Object old = establishedConnections.put(connStr, connection);
		if (old instanceof Connection && old != connection)
			close((Connection) old);
	}

	/** Closes the connection and dissociates the documents that use it */
	public void closeConnection(String connStr) {
		String key = unquoted(connStr);
		Object conn = establishedConnections.remove(key);
		if (conn instanceof Connection)
			close((Connection) conn);
		// Documents compare their connect string with the unquoted key.
		for (BackgroundParser p : parsers.values())
			if (p.getRegistry() != null && key.equals(p.getRegistry().fullConnString()))
				p.getRegistry().dissociateConnection();
	}

	static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			// A failed close is only logged, so the caller still removes the entry and dissociates
			// the documents.
			LSP.Log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/** Republishes the diagnostics and code lenses of every open document */
	public void documentsBump() {
		for (BackgroundParser p : parsers.values())
			lsp.documentBump(p);
	}

	/** @return the quoted URI of the document the client addressed last */
	public String getLastUrl() {
		return lastUrl;
	}

	void setLastUrl(String url) {
		lastUrl = quoted(url);
	}

	/** Keeps the statement in the SQL history when the history is switched on */
	public void logStatement(String sql) {
		if (history)
			synchronized (statementHistory) {
				// LinkedList is not thread-safe, so every access locks the list.
				statementHistory.add(sql);
			}
	}

	/** @param mode ON or OFF */
	public void setHistory(String mode) {
		// Any other value, null included, switches the history off.
		history = "ON".equalsIgnoreCase(mode);
	}

	/** @return the connect string the document url is associated with, null when none */
	public String associatedFullConnStr(String url) {
		try {
			BackgroundParser p = getParser(url);
			return p == null ? null : p.associatedFullConnStr();
		} catch (IOException e) {
			// Treated like a document without an association.
			return null;
		}
	}
}
