/*
 * Base class for clickable code-lens commands tied to a parse node of a document held by a
 * BackgroundParser. Each constructor builds a Command whose argument text holds the calling
 * subclass's class name, the node interval and, optionally, an extra argument, each wrapped in
 * backquotes. When a command comes back, find matches the class name, interval and argument to a
 * lens, whose executeCommand then runs. Lenses serialize to JSON as range plus command and sort by
 * node, then command JSON, then argument. processScriptException turns a script failure into a
 * diagnostic at the script line named in the exception.
 */
package oracle.dbtools.lsp.commands;

import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.features.Command;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.Jsonable;

public abstract class CodeLens implements Jsonable, Comparable<CodeLens> {
	public static final String ARBORI_ONE_LINER_COMMAND = "arbori.oneLinerCommand";
	// TODO private? is used in subclasses
	protected BackgroundParser parser;
	public ParseNode node;
	protected Command command = null;
	/**
	 * Default argument; find compares arguments with equals, so a lens built without an argument
	 * matches only a lookup passing "empty".
	 */
	protected String argument = "empty";

	public Range getRange() {
		return parser.nodeRange(node);
	}

	public String getTitle() {
		return command.title;
	}

	public CodeLens(ParseNode node, String title, BackgroundParser parser) {
		this.node = node;
		// Frame 0 is getStackTrace and frame 1 is this constructor, so frame 2 is the subclass
		// constructor that invoked super, making cmd the concrete lens class name.
		String cmd = Thread.currentThread().getStackTrace()[2].getClassName();
		command = new Command(title, ARBORI_ONE_LINER_COMMAND, "`" + cmd + "` `" + node.interval() + "`");
		this.parser = parser;
	}

	public CodeLens(ParseNode node, String title, String argument, BackgroundParser parser) {
		this.node = node;
		String cmd = Thread.currentThread().getStackTrace()[2].getClassName();
		command = new Command(title, ARBORI_ONE_LINER_COMMAND,
		        "`" + cmd + "` `" + node.interval() + "` `" + argument + "`");
		this.parser = parser;
		this.argument = argument;
	}

	@Override
	public String toJson() {
		return "{ \"range\": " + getRange().toJson() + ", \"command\": " + command.toJson() + " }";
	}

	@Override
	public String toString() {
		return "node=" + node.toString() + ", command.title=" + command.title + ", command.command=" + command.command
		        + ", command.class=" + command.getClass() + ",parser=" + parser;
	}

	public static void print(CodeLens[] arr) {
		if (arr==null) {
			return;
		}
		for (int i = 0; i<arr.length; i++) {
			System.out.println(arr[i].toString());
		}
	}

	public abstract Object executeCommand();

	/**
	 * Returns the index-th code lens among those whose node is not empty
	 */
	public static CodeLens rangedCommandAt(CodeLens[] codeLens, int index) {
		// Lenses whose node ends at token 0 (empty nodes such as RunScript's) are skipped; for
		// nodes ending at tokens 0, 5 and 9 and index 1, the third lens is returned.
		int trueIndex = 0;
		for (int i = 0; i<codeLens.length; i++) {
			CodeLens cl = codeLens[i];
			if (cl.node.to >= 1) {
				if (trueIndex==index) {
					return cl;
				}
				trueIndex++;
			}
		}
		throw new AssertionError("Index out of bounds: " + (codeLens.length-1) + "<" + index);
	}

	public static CodeLens find(CodeLens[] codeLens, String classname, String interval, String argument) throws Exception {
		String name = normalizedClassName(classname);
		for (int i = 0; i<codeLens.length; i++) {
			// Both names are normalized, so an underscore-separated name with a prefix still
			// matches; no match throws.
			if (name.equals(normalizedClassName(codeLens[i].getClass().getName())) &&
			        interval.equals(codeLens[i].node.interval()) && argument.equals(codeLens[i].argument)) {
				return codeLens[i];
			}
		}
		throw new Exception("Index out of bounds: " + (codeLens.length-1));
	}

	@Override
	public int compareTo(CodeLens o) {
		int posDiff = this.node.compareTo(o.node);
		if (posDiff!=0) {
			return posDiff;
		}
		int cmdDiff = this.command.toJson().compareTo(o.command.toJson());
		if (cmdDiff!=0) {
			return cmdDiff;
		}
		int argDiff = this.argument.compareTo(o.argument);
		if (argDiff!=0) {
			return argDiff;
		}
		return 0;
	}

	public static String normalizedClassName(String name) {
		String ret = name;
		// Example: "x_oracle_dbtools_lsp_Query" becomes "x.oracle.dbtools.lsp.Query", the prefix
		// is found at 2, and the result is "oracle.dbtools.lsp.Query"; a prefix at 0 or absent
		// leaves the name unchanged.
		ret = ret.replace('_', '.');
		int pos = ret.indexOf("oracle.dbtools");
		if (0<pos) {
			ret = ret.substring(pos);
		}
		return ret;
	}

	public Throwable processScriptException(Throwable e) {
		e.printStackTrace();
		// jsLine1 also sets the pattern field, which the parsing below depends on.
		String jsLine = jsLine1(e);
		try {
			int pos = jsLine.indexOf(pattern);
			pos += pattern.length();
			int pos2 = jsLine.indexOf(")", pos);
			if (pos2<0) {
				pos2 = jsLine.indexOf(" ", pos);
			}
			if (pos2<0) {
				pos2 = jsLine.length();
			}
			int line = Integer.parseInt(jsLine.substring(pos, pos2).trim()) - 1;
			int offset = 0;
			try {
				LexerToken t = LexerToken.getTokenAtCharOffset(parser.src, parser.lineNo2CharPos0(line));
				// The column is that of the token at the start of the script line, clamped to at
				// least 0.
				offset = t.begin - parser.lineNo2CharPos0(line);
				if (offset<0) {
					offset = 0;
				}
				int to = node.to;
				if (to==0) {
					line = 0;
					offset = 0;
				} else {
					// If the token lies wholly before or after the node's token span, the
					// diagnostic moves to the node's first token.
					if ((parser.src.get(to - 1).end<=t.begin) || (t.end<=parser.src.get(node.from).begin)) {
						int from = node.from;
						LexerToken current = parser.src.get(from);
						int commandOffset = current.begin;
						line = parser.charPos2LineNo0(commandOffset);
						offset = commandOffset - parser.lineNo2CharPos0(line);
					}
				}
			} catch (Exception e1) {
				// Any failure while locating the token falls back to the node's first token.
				e1.printStackTrace();
				LSP.Log.log(Level.SEVERE, e1.getMessage(), e1);
				int from = node.from;
				LexerToken current = parser.src.get(from);
				int commandOffset = current.begin;
				line = parser.charPos2LineNo0(commandOffset);
				offset = commandOffset - parser.lineNo2CharPos0(line);
			}
			Position start = new Position(line, offset);
			// The diagnostic always spans three characters; contains prevents adding an equal
			// diagnostic twice.
			Position end = new Position(line, offset + 3);
			Range range = new Range(start, end);
			oracle.dbtools.lsp.features.Diagnostics diag = new Diagnostics(range, e.getMessage());
			if (!parser.diagnostics.contains(diag)) {
				parser.diagnostics.add(diag);
			}
			return e;
		} catch (Throwable e1) {
			e1.printStackTrace();
			return e;
		}
	}

	private final String pattern1 = "<eval>:";
	private final String pattern2 = "<eval> at line number ";
	/**
	 * Mutable state shared by jsLine1, which writes it, and processScriptException, which reads it
	 * afterwards.
	 */
	private String pattern = pattern1;

	private String jsLine1(Throwable cause) {
		if (cause==null) {
			return "N/A";
		}
		StackTraceElement[] elems = cause.getStackTrace();
		// The message is kept only if it holds a pattern; each stack frame holding one then
		// replaces it, so the last matching frame wins.
		String ret = cause.getMessage();
		if (0<ret.indexOf(pattern1)) {
			pattern = pattern1;
		} else if (0<ret.indexOf(pattern2)) {
			pattern = pattern2;
		} else {
			ret = "N/A";
		}
		for (StackTraceElement elem : elems) {
			String line = elem.toString();
			if (0<line.indexOf(pattern1)) {
				pattern = pattern1;
			} else if (0<line.indexOf(pattern2)) {
				pattern = pattern2;
			} else {
				continue;
			}
			ret = line;
		}
		return ret;
	}
}
