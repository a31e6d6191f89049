package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.scripting.GlobalMap;

/**
 * Subclasses turn one result set into virtual document text. Factory picks the subclass by output
 * type name.
 */
public abstract class TableRenderer {
	protected BackgroundParser parser;
	
	public ParseNode jsNode;
	public boolean isSilent = false;
	public String jsCallback = null;
	

	/**
	 * Renders current result set and returns content for virtual document
	 */
	public abstract String render(ResultSet rs, Connection conn) throws Exception;
	

	
	/**
	 * Evaluates the js callback for the current row. The script can dereference
	 * these globals to access values:
	 * resultSet (java.sql.ResultSet), line (Integer), tuple (java.util.HashMap),
	 * renderer (oracle.dbtools.lsp.TableRenderer), connection (java.sql.Connection),
	 * parser (oracle.dbtools.lsp.BackgroundParser)
	 * 
	 * @param rs
	 * @param conn
	 * @param line
	 * @return script result, or null if there is no callback or it failed
	 */
	protected Object jsCallback(ResultSet rs, Connection conn, int line) {
		// Without a callback, an engine or globals, nothing is evaluated and null is returned.
		if (jsCallback == null) return null;
		if (parser.program.getEngine() == null) return null;
		GlobalMap _globals = parser.program.getGlobals();
		if (_globals == null) return null;
		
		try {
			ResultSetMetaData rsmd = rs.getMetaData();

			// The tuple is keyed by column name, so duplicate names keep the last column's value.
			Map<String, Object> tuple = new HashMap();
			int cols = rsmd.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				tuple.put(rsmd.getColumnName(i), rs.getObject(i));
			}
			
			// These globals are overwritten for every row, so the script only sees the current
			// row.
			_globals.put("resultSet", rs);	// java.sql.ResultSet
			_globals.put("line", line);  	// Integer
			_globals.put("tuple", tuple);  	// java.util.HashMap
			_globals.put("renderer", this);  	// oracle.dbtools.lsp.TableRenderer
			_globals.put("connection", conn);  	// java.sql.Connection
			_globals.put("parser", parser);  /// oracle.dbtools.lsp.BackgroundParser

			return parser.program.getEngine().eval(jsCallback, _globals);
		} catch (Throwable e) {
			if (jsNode != null) parser.failedCommand(jsNode, e);
			if (!(e instanceof Exception)) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 
	 * @param type - <code>html</code>, <code>xml</code>, <code>simple grid</code>,
	 *             <code>csv</code>, <code>json</code>, <code>insert</code>
	 * @param parser 
	 */
	public static TableRenderer factory(String type, BackgroundParser parser) {
		// Type names match ignoring case. "xml" uses the HTML renderer.
		if ("html".equalsIgnoreCase(type) || "xml".equalsIgnoreCase(type)) {
			return new HtmlRenderer(parser);
		}
		if ("simple grid".equalsIgnoreCase(type)) {
			return new GridRenderer(parser);
		}
		if ("csv".equalsIgnoreCase(type)) {
			return new CsvRenderer(parser);
		}
		if ("json".equalsIgnoreCase(type)) {
			return new JsonRenderer(parser);
		}
		if ("insert".equalsIgnoreCase(type)) {
			return new InsertRenderer(parser);
		}
		// An unknown type throws AssertionError rather than returning null.
		throw new AssertionError("VT: mismatching type: " + type);
	}
	

	public TableRenderer(BackgroundParser parser) {
		super();
		
		this.parser = parser;
	}

}
