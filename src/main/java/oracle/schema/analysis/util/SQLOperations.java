/*
 * Builds and runs the counting queries of the analysis through plain JDBC statements, after
 * turning table and column names into Oracle SQL names. Names pass through addDoubleQuoteForOracle
 * and qualify, and the count helper reads the first column of the first row. Most public methods
 * log a failure and return -1 or null, but three getRowCount overloads pass SQLException on.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import oracle.schema.analysis.log.AnalysisLogger;

/** SQL helpers for Oracle names and the counting queries of the analysis. */
public class SQLOperations {
	/**
	 * Plain upper-case identifiers stay unquoted, so SALES stays SALES while sales becomes
	 * "sales".
	 */
	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Z][A-Z0-9_$#]*");
	/**
	 * Matches an unquoted identifier in any case, or any non-empty text in double quotes that has
	 * no quote inside.
	 */
	private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\"");

	/** quotes a name unless it is already quoted or a plain upper-case identifier */
	public static String addDoubleQuoteForOracle(String name) {
		if (name == null || name.isEmpty())
			return name;
		// Requiring a length over 1 keeps a lone quote character from counting as an already
		// quoted name.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
			return name;
		if (PLAIN_NAME.matcher(name).matches())
			return name;
		return "\"" + name + "\"";
	}

	public static String removeDoubleQuoteForPrepareStatement(String name) {
		// Removes one pair of surrounding quotes, so "Sales" becomes Sales; an unquoted name comes
		// back unchanged.
		if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
			return name.substring(1, name.length() - 1);
		return name;
	}

	/** the name if it is a simple (possibly quoted) SQL name, "" otherwise */
	public static String sanitizeSimpleSqlName(Connection conn, String name) {
		// The connection is not used; only the pattern decides.
		if (name != null && SIMPLE_NAME.matcher(name).matches())
			return name;
		return "";
	}

	/** the owner part of OWNER.TABLE (quotes kept), "" when there is none */
	public static String getUserFromTableName(String table) {
		if (table == null)
			return null;
		// Dots inside quotes are skipped, so "A.B".T gives "A.B", and a bare T gives an empty
		// string.
		boolean inQuote = false;
		for (int i = 0; i < table.length(); i++) {
			char c = table.charAt(i);
			if (c == '"')
				inQuote = !inQuote;
			else if (c == '.' && !inQuote)
				return table.substring(0, i);
		}
		return "";
	}

	public static String getOwner(Connection conn) {
		try {
			String schema = conn.getSchema();
			// When the connection reports no current schema, the metadata user name is used
			// instead; a SQLException is logged and gives null.
			return schema != null ? schema : conn.getMetaData().getUserName();
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
			return null;
		}
	}

	private static String qualify(String schema, String table) {
		String user = getUserFromTableName(table);
		// The schema is added only when the table has no owner of its own, so schema SH and table
		// SALES give SH.SALES.
		if ((user == null || user.isEmpty()) && schema != null && !schema.isEmpty())
			return addDoubleQuoteForOracle(schema) + "." + addDoubleQuoteForOracle(table);
		// A table that already names an owner, such as X.SALES, is used exactly as written and is
		// not quoted.
		return (user == null || user.isEmpty()) ? addDoubleQuoteForOracle(table) : table;
	}

	private static long count(Statement stmt, String query) throws SQLException {
		try (ResultSet rs = stmt.executeQuery(query)) {
			// An empty result gives -1; only the ResultSet is closed, so the caller's Statement
			// stays open for reuse.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	public static long getRowCount(Connection conn, String table) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			// Opens and closes its own Statement and lets any SQLException pass to the caller.
			return count(stmt, "select count(*) from " + qualify(null, table));
		}
	}

	public static long getRowCount(Statement stmt, String schema, String table) throws SQLException {
		return count(stmt, "select count(*) from " + qualify(schema, table));
	}

	/**
	 * Runs the same query as the Connection overload, but logs a failure and returns -1 instead of
	 * throwing.
	 */
	public static long getRowCount(Statement stmt, String table) {
		try {
			return count(stmt, "select count(*) from " + qualify(null, table));
		} catch (SQLException e) {
			AnalysisLogger.log("row count of " + table + " failed: " + e.getMessage());
			return -1;
		}
	}

	/** row counts of the tables and views of the session schema, keyed by (quoted) table name */
	public static ConcurrentHashMap<String, Long> getRowCount(Statement stmt, ConcurrentHashMap<String, Long> rowCounts)
			throws SQLException {
		String schema = getOwner(stmt.getConnection());
		// Names already in the map are skipped, so counts from earlier calls are kept; a table
		// whose count fails is logged and left out of the map.
		for (String table : JDBCScans.getTableByPattern(stmt.getConnection(), schema, "%")) {
			if (rowCounts.containsKey(table))
				continue;
			try {
				rowCounts.put(table, getRowCount(stmt, schema, table));
			} catch (SQLException e) {
				AnalysisLogger.log("row count of " + table + " failed: " + e.getMessage());
			}
		}
		return rowCounts;
	}

	/**
	 * distinct counts of the columns cols[1..]: [0] rows examined, [i] distinct count of
	 * cols[i] (0 for a null name), [cols.length] row count; null on failure
	 */
	public static long[] getTableColumnDistinctCounts(Connection conn, String schema, String table, String[] cols,
			long rowCount) {
		if (cols == null)
			return null;
		// There is one slot per column plus a final slot; cols[0] is never queried, and res[0]
		// holds count(*).
		long[] res = new long[cols.length + 1];
		StringBuilder query = new StringBuilder("select count(*)");
		// For example, cols {x, A, null, B} builds select count(*), count(distinct A),
		// count(distinct B) from the table.
		for (int i = 1; i < cols.length; i++)
			if (cols[i] != null && !cols[i].isEmpty())
				query.append(", count(distinct ").append(addDoubleQuoteForOracle(cols[i])).append(")");
		query.append(" from ").append(qualify(schema, table));
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query.toString())) {
			if (!rs.next())
				return null;
			res[0] = rs.getLong(1);
			// The result index moves on only for non-empty names, which keeps it in step with the
			// select list; in the example A reads column 2, B reads column 3, and res[2] stays 0.
			int col = 2;
			for (int i = 1; i < cols.length; i++)
				if (cols[i] != null && !cols[i].isEmpty())
					res[i] = rs.getLong(col++);
			// The last slot repeats res[0]; the rowCount argument is not used.
			res[cols.length] = res[0];
		} catch (SQLException e) {
			AnalysisLogger.log("distinct counts of " + table + " failed: " + e.getMessage());
			return null;
		}
		return res;
	}

	public static long getCountDistinctColumnMixed(Connection conn, Statement stmt, String table, String col) {
		try {
			// The connection argument is not used; the count runs on the given Statement.
			return count(stmt, "select count(distinct " + addDoubleQuoteForOracle(col) + ") from " + qualify(null, table));
		} catch (SQLException e) {
			AnalysisLogger.log("distinct count of " + table + "." + col + " failed: " + e.getMessage());
			return -1;
		}
	}

	/** milliseconds to fetch 10K rows of 100 bytes (about 1 MB), -1 when the database can't tell */
	public static long get10KR100BSizeTimeMS(Statement stmt) {
		long st = System.nanoTime();
		// The timing covers running the query and reading all 10000 rows; the dual table and
		// connect by are Oracle syntax, and any SQLException returns -1.
		try (ResultSet rs = stmt.executeQuery("select rpad('x',100,'x') from dual connect by level <= 10000")) {
			while (rs.next())
				rs.getString(1);
		} catch (SQLException e) {
			return -1;
		}
		return (System.nanoTime() - st) / 1000000L;
	}
}
