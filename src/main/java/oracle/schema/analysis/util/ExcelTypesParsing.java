package oracle.schema.analysis.util;

public class ExcelTypesParsing {
	/** "B12" gives 1: the 0-based column of a cell reference */
	public static int stringToExcelColumnNumber(String ref) {
		int col = 0;
		int i = 0;
		// Letters are read in base 26 with A = 1, so "AA" gives 27 - 1 = 26. "$" of absolute
		// references is dropped, and a reference with no letters gives -1.
		String r = ref.trim().toUpperCase().replace("$", "");
		while (i < r.length() && r.charAt(i) >= 'A' && r.charAt(i) <= 'Z') {
			col = col * 26 + (r.charAt(i) - 'A' + 1);
			i++;
		}
		return col - 1;
	}

	/** "B12" gives 12: the row of a cell reference, -1 if it has none */
	public static int stringToExcelRowNumber(String ref) {
		String r = ref.trim().toUpperCase().replace("$", "");
		int i = 0;
		while (i < r.length() && r.charAt(i) >= 'A' && r.charAt(i) <= 'Z')
			i++;
		// A bare column such as "B" has no digits and gives -1.
		try {
			return Integer.parseInt(r.substring(i));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
