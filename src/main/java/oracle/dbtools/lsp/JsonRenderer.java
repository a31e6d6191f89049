/*
 * Renders a JDBC result set as JSON text: a columns object mapping each column name to its type
 * name, then an items array with one object per row, up to 10000 rows. Each fetched row is first
 * passed to jsCallback; in silent mode rows are not rendered and a fixed placeholder is returned
 * instead.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.parser.json.Util;
import oracle.dbtools.raptor.utils.DataTypesUtil;

class JsonRenderer extends TableRenderer {
	

	public JsonRenderer(BackgroundParser parser) {
		super(parser);
	}

	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder grid = new StringBuilder("{\"results\":[{\"columns\":[{");
		int cols = rsmd.getColumnCount();
		
		for (int i = 1; i <= cols; i++) {
			if (1<i) grid.append( "" + ",");
			grid.append("\"" + rsmd.getColumnName(i) + "\":" );
			grid.append("\""+rsmd.getColumnTypeName(i) + "\"");
		}
		grid.append("}],\"items\":\n[\n");

		int line = 0;
		// Because the counter is post-incremented, line is 1 for the first row, so rows 1 through
		// 10000 are rendered.
		while (rs.next()&& line++ < 10000) {
			jsCallback(rs, conn, line);
			if (isSilent) continue;
			if (1<line) grid.append( "," );
			grid.append("{");
			for (int i = 1; i <= cols; i++) {
				if (1<i) grid.append( "" + ",");
				Object o = rs.getObject(i);
				String s = DataTypesUtil.stringValueChecked(o, conn);
				grid.append( "\"" + rsmd.getColumnName(i)+"\":");
				char qt = ' ';
				if ("VARCHAR2".equals(rsmd.getColumnTypeName(i))) qt = '"';
				if ("CHAR".equals(rsmd.getColumnTypeName(i))) qt = '"';
				if ("DATE".equals(rsmd.getColumnTypeName(i))) qt = '"';
				if (o != null && !(o instanceof Number) && !(o instanceof Boolean)) qt = '"';
				// Quoted values are escaped through sugarcoatText, while numbers, booleans and
				// nulls in other columns are written bare, padded with spaces.
				grid.append( qt + (qt == '"' ? Util.sugarcoatText(s) : s) + qt );
				
			}
		
			grid.append("}\n");
		}
	
		grid.append("]}]}\n");

		if (isSilent) return "{\"json\": \"silent mode\"}\n";

		return grid.toString();
	}


}
