/*
 * Code lens command that closes a database connection, taking the connection string from the text
 * of the connect command under its node.
 */
package oracle.dbtools.lsp.commands.sql;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class CloseConnection extends CodeLens {

	public CloseConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Close Connection", parser);
	}

	public Object executeCommand() {
		LanguageServer server = this.parser.languageServer;
		// node.to is exclusive, so the last covered token is node.to - 1, and the text runs from
		// the first token's begin to that token's end.
		String cmd = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		try {
			String connstr = OracleDictionary.parseConnectCommand(cmd);
			server.closeConnection(connstr);
			server.documentsBump();
			LSP.windowShowMessage("Closed connection to " + OracleDictionary.conn2dirName(connstr), 3);
			return "OK";
		} catch (Throwable e) {
			// Any failure, including while parsing the command, returns an internal-error response
			// that carries the command text.
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), cmd);
		}
	}
}
