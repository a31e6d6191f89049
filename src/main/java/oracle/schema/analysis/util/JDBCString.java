package oracle.schema.analysis.util;

public class JDBCString {
	/**
	 * file-safe name of a "jdbc:...;SCHEMA;OAV:TABLE" source: the parts after the
	 * URL, without the URL itself (which may hold credentials)
	 */
	public static String combineNameFromJDBCString(String source) {
		String[] parts = source.split(";");
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Parts starting with "jdbc" and empty parts (from ";;") are skipped.
			if (part.startsWith("jdbc") || part.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append('_');
			sb.append(part.replace("OAV:", ""));
		}
		String name = sb.length() == 0 ? "jdbc" : sb.toString();
		// For example, "jdbc:x;SH;OAV:SALES" gives "SH_SALES". Other characters are removed, not
		// replaced.
		return name.replaceAll("[^A-Za-z0-9_.$#-]", "");
	}
}
