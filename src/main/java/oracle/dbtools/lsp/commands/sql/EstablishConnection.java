/*
 * Code lens command that opens a JDBC connection from a stored connection string, registers it
 * with the language server and primes the dictionary cache; on failure it registers the exception
 * under the same string instead.
 */
package oracle.dbtools.lsp.commands.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class EstablishConnection extends CodeLens {

	/**
	 * Rewritten in place when quoted, so a later call sees the unquoted form and skips the strip.
	 */
	String connStr;

	public EstablishConnection(ParseNode node, BackgroundParser parser, String connStr) {
		super(node, "Establish Connection", parser);
		this.connStr = connStr;
	}

	public Object executeCommand() {
		// strip surrounding quotes
		if (connStr.startsWith("\""))
			connStr = connStr.substring(1, connStr.length() - 1);
		LanguageServer server = this.parser.languageServer;
		try {
			Connection connection = DriverManager.getConnection(connStr);
			server.addConnection(connStr, connection);
			((OracleDictionary) this.parser.getRegistry()).initCache(connection, connStr);
			parser.resetDiagnostics();
			server.documentsBump();
			LSP.windowShowMessage("Connected to " + OracleDictionary.conn2dirName(connStr), 3);
			parser.getRegistry().associateConnection(connStr);
			return "OK";
		} catch (SQLException e) {
			parser.resetDiagnostics();
			// Recording the SQLException under connStr keeps the failure known to the server; the
			// diagnostics reset, failedCommand and documentBump then show it on this node.
			server.addConnection(connStr, e);
			LSP.windowShowMessage("Failed to connect to " + OracleDictionary.conn2dirName(connStr), 1);
			LSP.windowShowMessage(e.getMessage()+"", 1);
			parser.failedCommand(node, e);
			parser.documentBump();
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), connStr);
		} catch (Exception e) {
			// Non-SQL failures are logged and recorded under connStr but produce no window message
			// or diagnostic.
			LSP.Log.log(Level.SEVERE, e.getMessage(), e);
			server.addConnection(connStr, (Throwable) e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), connStr);
		}

	}
}
