/*
 * Code lens that runs the whole Arbori document against the connected SQL document. executeCommand
 * first checks the registry for a connection string. Without one, it adds a "Not connected"
 * diagnostic at the top of the document and returns an error. Otherwise it fills the script
 * globals, runs runArboriScript on a background thread and then bumps both documents.
 * runArboriScript compiles the text with a program that always answers bind-variable prompts with
 * true, targets the connection file and evaluates. When output2file is set, it writes each
 * predicate except anonymous JS blocks as a titled CSV section into a .output.csv file beside the
 * server's last URL.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.scripting.GlobalMap;

public class RunScript extends CodeLens {
	final static String normalTitle = "Run Script";

	public RunScript(BackgroundParser parser) {
		this(parser, normalTitle);
	}

	public RunScript(BackgroundParser parser, String title) {
		super(new ParseNode(0, 0, -1, null), title, parser);
	}

	/**
	 * When false, the script is evaluated but no CSV result file is written.
	 */
	public boolean output2file = true;

	@Override
	public Object executeCommand() {
		String conn = parser.getRegistry().fullConnString();
		if (conn==null) {
			Position start = new Position(0,0);
			Position end = new Position(0,3);
			Range range = new Range(start,end);
			String msg = "Not connected to SQL file";
			// Three-character diagnostic at the very start of the document.
			parser.diagnostics.add(new Diagnostics(range,msg));
			parser.documentBump();
			return new ResponseError(-32603, msg, "");
		}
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
					runArboriScript(parser, output2file);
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
					LSP.windowShowMessage("Script Error", 1);
					return ;
				} finally {
					parser.documentBump();
					// Runs after success or failure and casts the registry connection to
					// BackgroundParser, so a connection must exist at this point.
					Object connection = parser.getRegistry().getConnection();
					BackgroundParser p = (BackgroundParser) connection;
					p.documentBump();
				}
			}
		}.start();
		return "OK";
	}


	/**
	 * Also called by RunDisconnected, so the connection string may be null here.
	 */
	public static void runArboriScript(BackgroundParser parser, boolean output2file)
	        throws IOException, javax.script.ScriptException, AssertionError, ScriptException {
		LanguageServer server = parser.languageServer;
	    Object connection = parser.getRegistry().getConnection();
	    Program r = new Program(SqlEarley.getInstance(), null, parser.program.getEngine(), parser.program.getGlobals(), true) {
	        @Override
	        public Boolean getBoolBindVar(String name) {//avoid asking user before continuing
	            return true;
	        }
	    };
	    r.compile(parser.text, null, true);
	    r.setStruct(server);
	    String conn = parser.getRegistry().fullConnString();
	    // With no connection string, no target file name is set before evaluation.
	    if (conn != null) {
		    if (conn.charAt(0)=='"') {
		    	conn = conn.substring(1,conn.length()-1);
		    }
		    r.setTargetFileName(conn);
		    
	    }
        // Diagnostics are reset only after compiling, just before evaluation.
        parser.resetDiagnostics();
	    Map<String, MaterializedPredicate> output = r.eval();
	    if (output2file) {
	        StringBuilder ret = new StringBuilder();
	        for (String t:output.keySet()) {
	        	// Predicates named "anonymous JS Block..." are left out of the output file.
	        	if (t.startsWith("anonymous JS Block")) continue;
	        	ret.append(t+":\n");
	        	ret.append("===============\n");
		        MaterializedPredicate p = output.get(t);
		        // Each section is a name line, a separator line, then the CSV from Query.render,
		        // which reads the connected parser's docUrl.
		        ret.append(Query.render(p,(BackgroundParser)connection));
		        ret.append("\n");
	            }
	        String fileExt = ".output.csv";
	        // The quoted last URL loses its quotes and gains ".output.csv"; createFile receives
	        // all sections as one string.
	        String uri = server.getLastUrl().substring(1,server.getLastUrl().length()-1)+fileExt;
	        server.getLSP().createFile(uri, ret.toString());
	    }
	    LSP.windowShowMessage("Script finished", 3);
	}
}
