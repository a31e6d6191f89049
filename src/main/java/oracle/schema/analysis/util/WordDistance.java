/*
 * Scores how well a foreign key column name matches a primary key table name, and checks whether a
 * table name marks a dimension. Both names are upper-cased and lose their quotes. The column then
 * drops the ignored suffix, one key ending and a leading fact table stem, while tables lose
 * DIM-style markers. After singular forms are taken, the names are compared by equality, by an
 * underscore part, or by their common prefix.
 */
package oracle.schema.analysis.util;

/** How well a foreign key column name points at a table name. */
public class WordDistance {
	/**
	 * In stem, _D in practice trims only a trailing _D, while tableNameImplyDimension also accepts
	 * a leading D_.
	 */
	private static final String[] DIM_WORDS = { "DIM", "LOOKUP", "LKP", "REF", "_D" };

	private static String clean(String s) {
		return s == null ? "" : s.replace("\"", "").toUpperCase();
	}

	private static String singular(String s) {
		// A trailing S is dropped only from names of three or more characters, so STORES gives
		// STORE and AS stays AS.
		return s.endsWith("S") && s.length() > 2 ? s.substring(0, s.length() - 1) : s;
	}

	/** the table name without dimension markers */
	private static String stem(String table) {
		String t = clean(table);
		for (String w : DIM_WORDS) {
			if (t.startsWith(w + "_"))
				t = t.substring(w.length() + 1);
			if (t.endsWith("_" + w) || (w.startsWith("_") && t.endsWith(w)))
				t = t.substring(0, t.lastIndexOf(w.startsWith("_") ? w : "_" + w));
		}
		return singular(t);
	}

	/**
	 * 0 when the column name (less the ignored suffix and the fact table's name) names
	 * the pk table, up to 1 when they share nothing
	 */
	public static double getbestOfTwoDist(String fkCol, String ignoreSuffix, String fkTable, String pkTable) {
		String col = clean(fkCol);
		String suffix = clean(ignoreSuffix);
		if (!suffix.isEmpty() && col.endsWith(suffix))
			col = col.substring(0, col.length() - suffix.length());
		// Only the first matching ending is removed, and only if text remains, so CUST_ID gives
		// CUST while a column named ID stays ID.
		for (String s : new String[] { "_ID", "_KEY", "_CODE", "ID", "KEY", "_" })
			if (col.endsWith(s) && col.length() > s.length()) {
				col = col.substring(0, col.length() - s.length());
				break;
			}
		String fkt = stem(fkTable);
		if (!fkt.isEmpty() && col.startsWith(fkt + "_"))
			col = col.substring(fkt.length() + 1);
		col = singular(col);
		String pkt = stem(pkTable);
		if (col.isEmpty() || pkt.isEmpty())
			return 1;
		// An exact match, or a match on a whole underscore part, scores 0; for example STORE_ID
		// against STORES compares STORE with STORE.
		if (col.equals(pkt) || pkt.endsWith("_" + col) || col.endsWith("_" + pkt))
			return 0;
		// For example, PROD_ID against PRODUCTS compares PROD with PRODUCT: the common prefix is 4
		// and the longer name is 7, so the score is 1 - 4/7, about 0.43.
		return 1 - (double) commonPrefix(col, pkt) / Math.max(col.length(), pkt.length());
	}

	private static int commonPrefix(String a, String b) {
		int i = 0;
		while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i))
			i++;
		return i;
	}

	public static boolean tableNameImplyDimension(String table) {
		String t = clean(table);
		for (String w : DIM_WORDS)
			if (t.startsWith(w.replace("_", "") + "_") || t.endsWith(w.startsWith("_") ? w : "_" + w))
				return true;
		return false;
	}
}
