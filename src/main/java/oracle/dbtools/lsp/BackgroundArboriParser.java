/*
 * Parses Arbori program text in the background. The constructor passes the Arbori parser and the
 * start symbol "program" to the base class, registers an ArboriCatalog built around this parser,
 * then calls lateInit. lex fills two token lists from the same text; allSrc and src differ only in
 * the boolean flag.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.app.Completer;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.lsp.dictionary.ArboriCatalog;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

class BackgroundArboriParser extends BackgroundParser {
    
	public BackgroundArboriParser(String input,String url,LanguageServer languageServer) throws IOException {
        super(input, Program.getArboriParser(),"program",url,languageServer);
        
        initRegistry(new ArboriCatalog(this));
        lateInit();
	}

    @Override
	public void lex() {
		allSrc = LexerToken.parse(text , true , 57);
		src = LexerToken.parse(text , false , 57);
	}
	
    @Override
	public String label(ParseNode node) {
		// The label is the content of the node's first token, found by indexing node.from into src
		// rather than allSrc.
		String label = src.get(node.from).content;
		if(node.contains("statement")) {
			return label;
		} 
		return null;
	}
    
	@Override
	public String semanticActionsFile() {
		return "arboriCodeLens.arbori";
	}

	@Override
	public boolean isAlive(String connStr) {
		// The second token of the connection string is taken as the file name; a string with fewer
		// than two tokens throws, and the catch reports false.
		List<LexerToken> src = LexerToken.parse(connStr);
		try {
			String filename = src.get(1).content;
			Object connection = languageServer.getConnection(filename);
			return connection != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Completer getCompleter() {
		// No completer is offered for Arbori text.
		return null;
	}

}
