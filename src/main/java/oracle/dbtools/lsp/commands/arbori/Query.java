/*
 * Code lens that recompiles and evaluates the document's whole Arbori text against the currently
 * connected SQL document. When the node is a rule, it writes that rule's result as CSV to a file
 * next to the server's last URL. The program overrides getBoolBindVar to return true, so
 * evaluation never stops to prompt. render lays a predicate out as a header of attribute names,
 * then one row per tuple. Each cell quotes the matched node's interval and a link into the
 * connected document's .tree file, or is "?" when the attribute is unbound.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.scripting.GlobalMap;

public class Query extends CodeLens {
	final static String normalTitle = "Query:";

	public Query(ParseNode node, BackgroundParser parser) {
		this(node, parser, normalTitle);
	}

	public Query(ParseNode node, BackgroundParser parser, String title) {
		super(node, title, parser);
	}

	@Override
	public Object executeCommand() {
		parser.text.substring(parser.src.get(node.from).begin,
		        parser.src.get(node.to-1).end);
		LanguageServer server = parser.languageServer;
		// The registry connection is cast to BackgroundParser both in render and in the finally
		// block.
		Object connection = parser.getRegistry().getConnection();
		try {
			GlobalMap _globals = parser.program.getGlobals();
			if (_globals != null ) {
			    // Lets script code reach the current parser.
			    _globals.put("parser", parser);
			}
			Program r = new Program(SqlEarley.getInstance(), null,
			        parser.program.getEngine(), _globals, true) {
				@Override
				public Boolean getBoolBindVar(String name) {// avoid asking user before continuing
					return true;
				}
			};
			r.compile(parser.text, null, true);
			r.setStruct(server);

			String conn = parser.getRegistry().fullConnString();
			// Drops the surrounding quotes before using the string as the target file name.
			if (conn.charAt(0)=='"') {
				conn = conn.substring(1, conn.length()-1);
			}
			r.setTargetFileName(conn);
			parser.resetDiagnostics();
			Map<String, MaterializedPredicate> output = r.eval();
			if (node.contains("rule")) {
				// The rule node's first token is the rule name, which is the key into the
				// evaluation output.
				String content = parser.src.get(node.from).content;
				MaterializedPredicate p1 = output.get(content);
				String fileExt = ".output.csv";
				// The last URL is quoted, so its first and last characters are stripped before
				// ".output.csv" is appended.
				String uri = server.getLastUrl().substring(1, server.getLastUrl().length() - 1)
				        + fileExt;
				server.getLSP().createFile(uri, render(p1, (BackgroundParser) connection));
			}
			LSP.windowShowMessage("Query finished", 3);
			return "OK";

		} catch (Throwable e1) {
			if (e1 instanceof ScriptException) {
				e1 = processScriptException(e1);
			} else {
				e1.printStackTrace();
			}
			return new ResponseError(-32603, Util.sugarcoatText(e1.getMessage()), "");
		} finally {
			// Both this document and the connected one are bumped, on success and on failure.
			parser.documentBump();
			((BackgroundParser) connection).documentBump();
		}
	}
	static String render(MaterializedPredicate rs, BackgroundParser p) {
		StringBuilder ret = new StringBuilder();
		int cols = rs.arity();
		for (int i = 0; i<cols; ++i) {
			if (0<i) {
				ret.append(",");
			}
			ret.append(rs.getAttribute(i));
		}
		ret.append("\n");
		String conn = p.docUrl;
		if (conn.charAt(0)=='"') {
			conn = conn.substring(1, conn.length()-1);
		}
		for (oracle.dbtools.arbori.Tuple tu : rs.getTuples()) {
			for (int i = 0; i<cols; ++i) {
				String attr = rs.getAttribute(i);
				ParseNode pn = rs.getAttribute(tu, attr);
				if (0<i) {
					ret.append(",");
				}
				if (pn!=null) {
					// Link line is the node's row plus the token count plus 3; for example row 4
					// in a 50-token document gives "#L57".
					int line = pn.rowNo() + p.src.size() + 3;
					ret.append("\"" + pn.interval()+ "  " + conn +".tree#L" + line + "\"");
				} else {
					ret.append("?");
				}
			}
			ret.append("\n");
		}
		return ret.toString();
	}
}
