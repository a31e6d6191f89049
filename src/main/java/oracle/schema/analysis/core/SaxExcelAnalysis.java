package oracle.schema.analysis.core;

import java.util.HashMap;

import oracle.schema.analysis.readers.ReaderRow;

/** What the scan of a table found: header, first data row, values and column relations. */
public class SaxExcelAnalysis {
	public boolean[][] o2m;
	public int[] o2o;
	private ReaderRow headerRow;
	ReaderRow firstDataRow;
	HashMap<String, Integer>[] columnsValues;
	/**
	 * Stays -1 until a scan sets it.
	 */
	long lastValidRowNumber = -1;

	/** the scan always collects values and relations; the flags change nothing */
	public SaxExcelAnalysis(boolean collectValues, boolean collectRelations) {
	}

	/** the matrix as text: '*' where the row column determines the other column */
	public String toString(boolean[][] o2m) {
		if (o2m == null)
			return "";
		// Column numbers print mod 10, so column 12 shows "2" and each header keeps the
		// two-character width of a cell.
		StringBuilder sb = new StringBuilder("\t");
		for (int i = 1; i < o2m.length; i++)
			sb.append(i % 10).append(' ');
		sb.append('\n');
		for (int i = 1; i < o2m.length; i++) {
			sb.append(i).append('\t');
			for (int j = 1; j < o2m.length; j++)
				sb.append(o2m[i][j] ? "  " : "* ");
			sb.append('\n');
		}
		return sb.toString();
	}

	public HashMap<String, Integer>[] getColumnsValues() {
		return columnsValues;
	}

	public ReaderRow getFirstDataRow() {
		return firstDataRow;
	}

	public ReaderRow getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(ReaderRow headerRow) {
		this.headerRow = headerRow;
	}

	public long getLastValidRowNumber() {
		return lastValidRowNumber;
	}
}
