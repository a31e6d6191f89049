package oracle.schema.analysis.util;

/** A merged cell range of a sheet; a JDBC table has none. */
public class UnstructCellRangeAddress {
	/**
	 * Public, mutable fields, all 0 until set.
	 */
	public int firstRow, lastRow, firstColumn, lastColumn;
}
