/*
 * Runs the whole document without needing a SQL connection. It exposes parser, this command, LSP,
 * server and rootUri to the script globals. Then, on a new thread, it either evaluates the text as
 * JavaScript when the parse tree contains a js_block, or runs it as an Arbori script without an
 * output file. Failures become a failed-command diagnostic and a "Script Error" message, and the
 * document is bumped either way.
 */
package oracle.dbtools.lsp.commands.arbori;

import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.scripting.GlobalMap;

public class RunDisconnected extends CodeLens {
	final static String normalTitle = "Run Script";
	public RunDisconnected(BackgroundParser parser) {
		this(parser,normalTitle);
	}
	public RunDisconnected(BackgroundParser parser, String title) {
		// The node spans every token, so error diagnostics outside the script body are clamped to
		// its first token.
		super(new ParseNode(0,parser.src.size()-0,-1,null), title, parser);
	}
	@Override
	public Object executeCommand() {
		parser.resetDiagnostics();
		GlobalMap _globals = parser.program.getGlobals();
		if (_globals != null ) {
			_globals.put("parser",parser);
			_globals.put("thisCommand",this);
			_globals.put("lsp",parser.getLanguageServer().getLSP());
			_globals.put("server",parser.getLanguageServer());
			_globals.put("rootUri",parser.getLanguageServer().rootUri);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					if (parser.root.contains("js_block")) {
						parser.program.getEngine().eval(parser.text,_globals);
						parser.languageServer.getLSP();
						LSP.windowShowMessage("Script finished", 3);
					} else {
						RunScript.runArboriScript(parser,false);
					}
				} catch (Throwable e1) {
					if (e1 instanceof ScriptException) {
						e1 = processScriptException(e1);
					}
					else 
					if ( e1 instanceof javax.script.ScriptException) {
						e1 =processScriptException(e1);
					}
					else {
						e1.printStackTrace();
					}
					parser.failedCommand(node, e1);
					parser.languageServer.getLSP();
					LSP.windowShowMessage("Script Error", 1);
					return ;
				} finally {
					parser.documentBump();
				}
			}
		}.start();
		// Returns at once; the script's outcome is reported only through messages and diagnostics.
		return "OK";
	}

}
