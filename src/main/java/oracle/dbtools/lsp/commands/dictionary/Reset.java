/*
 * Rewrites the whole outline document to a connect line, a blank line and the dictionary skeleton.
 * The text is pushed to the client first, and the parser is given it only after
 * waitForArboriFinish returns.
 */
package oracle.dbtools.lsp.commands.dictionary;

import java.net.URI;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.parser.ParseNode;

public class Reset extends CodeLens {

	public Reset(BackgroundParser parser) {
		super(new ParseNode(0, 0, -1, null),"Reset", parser);
	}

	@Override
	public Object executeCommand() {
	         String connStr = parser.docUrl;
	         // Cuts out the folder name between dictFolder/ and /fileName, e.g.
	         // .../<dictFolder>/my db/<fileName> gives "my db".
	         int from = connStr.indexOf(OracleDictionary.dictFolder+"/") + OracleDictionary.dictFolder.length()+1;
	         connStr = connStr.substring(from);
	         int to = connStr.indexOf("/"+OracleDictionary.fileName);
	 	     // Spaces in the name are escaped as %20 so URI.create accepts it, and getPath decodes
	 	     // them again before dirName2conn.
	 	     connStr = connStr.substring(0, to);
	         // without an associated connection, the connection this outline's folder is named after
	         String connect = parser.getRegistry().fullConnString() != null ? parser.getRegistry().redactedConnectCommand()
	                 : "connect " + OracleDictionary.dirName2conn(URI.create(connStr.replace(" ", "%20")).getPath());
	         String content = connect +"\n\n"+OracleDictionary.dictionaryScheleton;
	         parser.languageServer.getLSP().documentInsert(LSP.fullRange, parser.escapedUrl(), content);
	         parser.waitForArboriFinish();
	         parser.updateText(content);
	         return "OK";
	}
}
