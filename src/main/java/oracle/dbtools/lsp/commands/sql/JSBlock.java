/*
 * Code lens command that runs the body of a { } or SCRIPT ... / block in the program's script
 * engine, exposing the parser to the script as the global named parser.
 */
package oracle.dbtools.lsp.commands.sql;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.scripting.GlobalMap;

public class JSBlock extends CodeLens {

	final static String normalTitle = "Run JS Block:";

	public JSBlock(ParseNode node, BackgroundParser parser) {
		super(node, normalTitle, parser);
	}

	List<LexerToken> full;
	String sql;

	public Object executeCommand() {
		this.parser.resetDiagnostics();
		parser.waitForLexingFinish();
		full = new ArrayList<LexerToken>();
		full.addAll(parser.src);
		LexerToken firstToken = full.get(node.from);
		LexerToken lastToken = full.get(node.to - 1);
		// Scripts are of the form {  }  or SCRIPT /
		String s = parser.text.substring(full.get(node.from+1).begin, lastToken.begin);
		if ((firstToken.content.equals("{")&&lastToken.content.equals("}")) || 
			(firstToken.content.equalsIgnoreCase("SCRIPT")&&lastToken.content.equals("/"))) {
			try {
				if (this.parser.program.getEngine() == null) return null; 
				GlobalMap _globals = this.parser.program.getGlobals();
				if (_globals == null) return null; 
				// Set on every run, so the script always sees this lens's parser.
				_globals.put("parser", parser);
				this.parser.program.getEngine().eval(s, _globals);
				return "OK";
			} catch (Throwable e) {
				this.parser.failedCommand(node, e);
				if (!(e instanceof Exception))   // only errors are printed here
					e.printStackTrace();
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), "");
			} finally {
				this.parser.documentBump();
			}
		}
		return new ResponseError(-32603, Util.sugarcoatText("JS Block doesn't start with { or SCRIPT"), "");
	}
}
