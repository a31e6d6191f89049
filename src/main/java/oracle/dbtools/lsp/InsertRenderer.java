/*
 * Turns each result row into an SQL INSERT into QUERY_OUTPUT that lists every column name followed
 * by the row's values as literals. A null becomes an unquoted NULL. Any other value is quoted with
 * its single quotes doubled. The inherited callback runs per row, and silent mode replaces the
 * statements with a comment marker. At most 10000 rows are emitted.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class InsertRenderer extends TableRenderer {

	public InsertRenderer(BackgroundParser parser) {
		super(parser);
	}

	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData metaData = rs.getMetaData();
		ResultSetMetaData rsmd = metaData;
		StringBuilder grid = new StringBuilder();
		int cols = rsmd.getColumnCount();
		int line = 0;
		while (rs.next() && line++ < 10000) {
			jsCallback(rs, conn, line);
			if (isSilent) continue;
			grid.append("Insert into QUERY_OUTPUT (");
			for (int i = 1; i<=cols; i++) {
				// The comma is prepended for every column after the first, giving A,B,C with no
				// trailing comma.
				grid.append(( 1<i ? "," : "")+rsmd.getColumnName(i));
			}
			grid.append(") values (");
			for (int i = 1; i<=cols; i++) {
				Object o = rs.getObject(i);
				String s = o == null ? null : DataTypesUtil.stringValueChecked(o, conn);
				// Doubling quotes keeps the literal intact; for example O'Brien becomes
				// 'O''Brien'.
				String value = s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
				grid.append(( 1<i ? "," : "")+value);
			}
			grid.append(");");
			grid.append("\n");
		}

		if (isSilent) {
			grid.append("--(silent mode)\n");
		}

		return grid.toString();
	}


}
