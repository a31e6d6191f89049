/*
 * Code lens command that reads a script file named in its node's command and evaluates it in the
 * program's script engine with the program's globals.
 */
package oracle.dbtools.lsp.commands.sql;

import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.scripting.GlobalMap;
import oracle.dbtools.util.Service;

public class Include extends CodeLens {

	public Include(ParseNode node, BackgroundParser parser) {
		super(node, "Include JS Script", parser);
	}

	public Object executeCommand() {
		String cmd = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		List<LexerToken> src1 = LexerToken.parse(cmd);
		// The command text is lexed again and its second token is taken as the file name, the
		// first being the command word.
		String filename = src1.get(1).content;
		this.parser.resetDiagnostics();
		try {
			String text = Service.readFile(filename);
			// With no engine or no globals the method returns null without running anything, yet
			// the finally block still bumps the document.
			if (this.parser.program.getEngine() == null) return null; 
			GlobalMap _globals = this.parser.program.getGlobals();
			if (_globals == null) return null; 
			this.parser.program.getEngine().eval(text, _globals);
			return "OK";
		} catch (Throwable e) {
			this.parser.failedCommand(node,e);
			if (!(e instanceof Exception))   // only errors are printed here
				e.printStackTrace();
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);
		} finally {
			this.parser.documentBump();
		}

	}

}
