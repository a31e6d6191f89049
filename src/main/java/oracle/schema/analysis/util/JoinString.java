/*
 * Splits a join into its two table.column sides, and each side into table and column, ignoring any
 * '=' or '.' inside double quotes. The first unquoted '=' splits the sides and the last unquoted
 * '.' splits a side, so A.B=C.D gives table A and column D on the second side.
 */
package oracle.schema.analysis.util;

/** A join "T1.C1=T2.C2"; names may be double-quoted and may hold '.' or '=' inside the quotes. */
public class JoinString {

	/**
	 * With last false the first match is returned, with last true the final one, and -1 when there
	 * is none.
	 */
	private static int indexOutsideQuotes(String s, char ch, int from, boolean last) {
		boolean inQuote = false;
		int found = -1;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				inQuote = !inQuote;
			else if (c == ch && !inQuote) {
				if (!last)
					return i;
				found = i;
			}
		}
		return found;
	}

	private static String side(String join, boolean first) {
		int eq = indexOutsideQuotes(join, '=', 0, false);
		// Without an unquoted '=', side one is the whole string and side two is empty.
		if (eq < 0)
			return first ? join : "";
		return first ? join.substring(0, eq) : join.substring(eq + 1);
	}

	private static String table(String tableColumn) {
		int dot = indexOutsideQuotes(tableColumn, '.', 0, true);
		return dot < 0 ? "" : tableColumn.substring(0, dot);
	}

	/**
	 * With no dot, dot is -1, so the whole side is the column while table returns an empty string.
	 */
	private static String column(String tableColumn) {
		int dot = indexOutsideQuotes(tableColumn, '.', 0, true);
		return tableColumn.substring(dot + 1);
	}

	public static String getTableColumn1(String join) {
		return side(join, true);
	}

	public static String getTableColumn2(String join) {
		return side(join, false);
	}

	public static String getTable1(String join) {
		return table(getTableColumn1(join));
	}

	public static String getColumn1(String join) {
		return column(getTableColumn1(join));
	}

	public static String getTable2(String join) {
		return table(getTableColumn2(join));
	}

	public static String getColumn2(String join) {
		return column(getTableColumn2(join));
	}
}
