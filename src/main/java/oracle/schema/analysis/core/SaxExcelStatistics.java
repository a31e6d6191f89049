/*
 * Counts the shape of each spreadsheet row as it is read. addRowStatistics takes a ReaderRow's
 * cell counts, first and last cell indexes and row number, and bumps histogram arrays indexed by
 * those values. The six row arrays start at length 8 and always double together, so an index that
 * is valid in one is valid in all. The getters return the live arrays, which may be longer than
 * the largest index seen.
 */
package oracle.schema.analysis.core;

import java.util.Arrays;

import oracle.schema.analysis.readers.ReaderRow;

public class SaxExcelStatistics {
	private int[] rowCellActualCountStatistics = null;
	private int[] rowCellCountStatistics = null;
	private long[] rowCellFirstStatistics = null;
	private long[] rowCellLastStatistics = null;
	private int[] rowFirstCellStatistics = null;
	private int[] rowLastCellStatistics = null;
	private int[] styleStatistics = null;
	private int styleSize = 0;
	private long rowCount=0;
	private int countRows=0;
	
	public int getCountRows() {
		return countRows;
	}

	/**
	 * reSizeIntArray ignores its fill value on a null array, so every array starts as eight zeros.
	 * The first-row array is then set to -1 here to mark cell counts not yet seen.
	 */
	public SaxExcelStatistics() {
		reSizeStatisticArrays();	
		styleStatistics = new int[8];
		Arrays.fill(rowCellFirstStatistics, -1);
	}
	
	public SaxExcelStatistics(int countRows) {
		this();
		this.countRows =countRows;
	}

	/**
	 * Returns a new array twice as long, with the old values first and the new tail set to fill;
	 * for example, length 8 becomes 16 with slots 8 to 15 filled. A null or empty array gives a
	 * fresh length-8 array of zeros whatever fill is.
	 */
	private int[] reSizeIntArray(int[] arr,int fill) {
		int i=0;
		int[] tmp;
		if (arr != null && arr.length != 0) {
			tmp = new int[arr.length * 2];
			for (int t : arr) {
				tmp[i++] = t;
			}
			while (i < tmp.length) {
				tmp[i++] = fill;
			}
		} else {
			tmp = new int[8];
		}
		return tmp;
	}
	
	/**
	 * Long counterpart of the method above, with the same doubling and fill rules; fill is widened
	 * to long.
	 */
	private long[] reSizeIntArray(long[] arr,int fill) {
		int i=0;
		long[] tmp;
		if (arr != null && arr.length != 0) {
			tmp = new long[arr.length * 2];
			for (long t : arr) {
				tmp[i++] = t;
			}
			while (i < tmp.length) {
				tmp[i++] = fill;
			}
		} else {
			tmp = new long[8];
		}
		return tmp;
	}

	public int[] getRowFirstCellStatistics() {
		return rowFirstCellStatistics;
	}

	public int[] getRowLastCellStatistics() {
		return rowLastCellStatistics;
	}

	private void reSizeStatisticArrays() {
		rowCellActualCountStatistics = reSizeIntArray(rowCellActualCountStatistics,0);
		rowCellCountStatistics = reSizeIntArray(rowCellCountStatistics,0);
		rowCellFirstStatistics = reSizeIntArray(rowCellFirstStatistics,-1);
		rowCellLastStatistics =reSizeIntArray(rowCellLastStatistics,0);
		rowFirstCellStatistics = reSizeIntArray(rowFirstCellStatistics,0);
		rowLastCellStatistics = reSizeIntArray(rowLastCellStatistics,0);
	}
	
	public void addRowStatistics(ReaderRow row)
	{
		int cellCount = row.getNumberOfHeaderFields();
		int cellActualCount = row.getNumberOfFields();
		int firstCellIndex = row.getFirstCellNum();
		int lastCellIndex = row.getLastCellNum();
		long currentRow =row.getRowNum();
		addRowStatistics(cellCount, cellActualCount, firstCellIndex, lastCellIndex,currentRow);	
	}
	
	private void addRowStatistics(int cellCount, int cellActualCount, int firstCellIndex, int lastCellIndex,long currentRow)
	{
		// Doubles every row array until both cellCount and lastCellIndex are valid indexes; for
		// example, lastCellIndex 20 with length 8 grows 8 to 16 to 32.
		while (cellCount >=rowCellCountStatistics.length || lastCellIndex >= rowCellCountStatistics.length) {
			reSizeStatisticArrays();
		}
		rowCellActualCountStatistics[cellActualCount]++;
		rowCellCountStatistics[cellCount]++;
		// A value of -1 means this cell count has not been seen, so this keeps the row number of
		// its first occurrence while the next line keeps the latest.
		if (rowCellFirstStatistics[cellCount] < 0) rowCellFirstStatistics[cellCount]=currentRow;
		rowCellLastStatistics[cellCount]=currentRow;
		if (rowCount<currentRow) rowCount = currentRow; 
		// A negative first cell index is skipped rather than counted.
		if (firstCellIndex >= 0) rowFirstCellStatistics[firstCellIndex]++;
		rowLastCellStatistics[lastCellIndex]++;
	}

	public int[] getStyleStatistics() {
		return styleStatistics;
	}

	public int[] getRowCellCountStatistics() {
		return rowCellCountStatistics;
	}

	public int[] getRowCellActualCountStatistics() {
		return rowCellActualCountStatistics;
	}

	public long[] getRowCellFirstStatistics() {
		return rowCellFirstStatistics;
	}

	public long[] getRowCellLastStatistics() {
		return rowCellLastStatistics;
	}

}
