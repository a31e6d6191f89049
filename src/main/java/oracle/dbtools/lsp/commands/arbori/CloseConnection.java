/*
 * Code lens that closes the connection named in its own node text: it re-lexes the node's source
 * span, takes the second token as the file name, asks the language server to close it, then bumps
 * the document.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public class CloseConnection extends CodeLens {
	public CloseConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Close Connection", parser);
	}
	@Override
	public Object executeCommand() {
		LanguageServer server = parser.languageServer;
		String sql = parser.text.substring(parser.src.get(node.from).begin,
		        parser.src.get(node.to-1).end);
		List<LexerToken> src = LexerToken.parse(sql);
		// Uses token 1, so the node text must lex to at least two tokens.
		String filename = src.get(1).content;
		server.closeConnection(filename);
		parser.documentBump();
		return "OK";
	}
}
