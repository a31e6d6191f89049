package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;

/** Name helpers for SQL text: quote-aware search and splitting, Oracle name comparison. */
public class MiscUtil {

	/** index of {@code what} in {@code s} from {@code from}, outside double quotes and string literals; -1 if none */
	public static int indexOf(int from, String s, String what) {
		// A quote inside the other kind of quote does not toggle either state.
		boolean dq = false, sq = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			// Quote characters only toggle state, so searching for a quote character never finds
			// one.
			if (c == '"' && !sq)
				dq = !dq;
			else if (c == '\'' && !dq)
				sq = !sq;
			else if (!dq && !sq && s.startsWith(what, i))
				return i;
		}
		return -1;
	}

	static ArrayList<String> splitName(String name) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0, dot;
		// Dots inside double quotes do not split, and the quotes are kept. Example: S."A.B".C
		// gives [S, "A.B", C].
		while ((dot = indexOf(start, name, ".")) >= 0) {
			parts.add(name.substring(start, dot).trim());
			start = dot + 1;
		}
		// There is always at least one part. A name with no dot gives one part.
		parts.add(name.substring(start).trim());
		return parts;
	}

	/** an unquoted name compares as upper case, a quoted one as written */
	static String oracleName(String name) {
		// The length check makes a lone double quote upper-case rather than become an empty name.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
			return name.substring(1, name.length() - 1);
		return name.toUpperCase();
	}

	public static boolean oracleEqual(String a, String b) {
		// Two nulls are equal. A null and a non-null are never equal.
		if (a == null || b == null)
			return a == b;
		return oracleName(a.trim()).equals(oracleName(b.trim()));
	}

	/** the column of SCHEMA.TABLE.COLUMN (or TABLE.COLUMN) when it names this schema and table, else null */
	public static String getColumnIfMatchedSchemaAndTable(String field, String schema, String table) {
		ArrayList<String> parts = splitName(field);
		int n = parts.size();
		if (n < 2 || !oracleEqual(parts.get(n - 2), table))
			return null;
		// A two-part TABLE.COLUMN is accepted without any schema check.
		if (n >= 3 && !oracleEqual(parts.get(n - 3), schema))
			return null;
		return parts.get(n - 1);
	}
}
