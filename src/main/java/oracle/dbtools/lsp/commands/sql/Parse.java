/*
 * Code lens command that dumps the document's tokens and parse tree into a text file beside the
 * document.
 */
package oracle.dbtools.lsp.commands.sql;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public class Parse extends CodeLens {

	public Parse(String conn, BackgroundParser parser) {
		super(new ParseNode(0, 0, -1, null), "Code Outline", parser);
	}

	public Object executeCommand() {
		LanguageServer server = this.parser.languageServer;
		parse2file(server, this.parser);
		return "OK";
	}
	
	/**
	 * Each token is listed with its zero-based index as two spaces, the index, four spaces and the
	 * token text, followed by root.tree(); the file name is docUrl without its first and last
	 * characters, plus .tree.
	 */
	public static void parse2file(LanguageServer server, BackgroundParser p) {
        StringBuilder out = new StringBuilder("*** Lexical Analysis:\n");
        int j = 0;
        for (LexerToken t : p.src) {
            out.append("  "+j+"    ");
            out.append(t.toString());
            out.append("\n");
            j++;
        }
        out.append("*** ParseTree:\n");
        out.append(p.root.tree());
        String baseFileName = p.docUrl.substring(1, p.docUrl.length() - 1);
        String uri = baseFileName + ".tree";
        server.getLSP().createFile(uri, out.toString(),true);
    }

}
