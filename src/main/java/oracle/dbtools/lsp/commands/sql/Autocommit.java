/*
 * Code lens command that turns autocommit on or off for the JDBC connection held by the parser's
 * registry, choosing the mode from the first token of its node.
 */
package oracle.dbtools.lsp.commands.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;

public class Autocommit extends CodeLens {

	public Autocommit(ParseNode node, BackgroundParser parser) {
		super(node, "Switch Autocommit mode", parser);
	}

	public Object executeCommand() {
		// Only ON or OFF, in any case, change anything; any other token leaves the connection as
		// it is and still returns OK.
		String mode = parser.tokenAt(node.from);

		Object conn = parser.getRegistry().getConnection();
		if (conn != null && conn instanceof Connection) {
			try {
				if ("ON".equalsIgnoreCase(mode)) {
					((Connection) conn).setAutoCommit(true);
				}
				if ("OFF".equalsIgnoreCase(mode)) {
					((Connection) conn).setAutoCommit(false);
				}
			} catch (Exception e) {
				// SQL errors are reported on the node through failedCommand, while other
				// exceptions are only logged; either way the caller gets OK.
				if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException	
					LSP.Log.log(Level.SEVERE, e.getMessage(), e);
				if (e instanceof SQLException) {
					parser.failedCommand(node, e);
				}
			}
			return "OK";
		} else {
			return new ResponseError(-32099, "Not connected: ", parser.docUrl);
		}
	};

}
