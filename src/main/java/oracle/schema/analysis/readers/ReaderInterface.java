/*
 * Declares what every row source must offer so the analysis can walk a database table and a sheet
 * the same way: rows are taken with getNextRow or looked at ahead with peekNextRow, and the other
 * methods report sheets, merged regions, cell statistics and timings. getReaderType tells the
 * JDBC, smart XLSX and Essbase kinds apart.
 */
package oracle.schema.analysis.readers;

import java.util.ArrayList;

import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/** A source of rows (a table or a sheet): the first row read is the header. */
public interface ReaderInterface {
	String getSheetName();

	ReaderRow getNextRow();

	long getLastRowNumber();

	/**
	 * Declared with a checked Exception, so callers such as UnifiedReader.finish must catch it or
	 * pass it on.
	 */
	void finish() throws Exception;

	ArrayList<String> getSheetNames();

	ReaderRow peekNextRow();

	int[] getStyleStatistics();

	boolean getAvoidAmbiguousDates();

	void setAvoidAmbiguousDates(boolean val);

	int[] getWidthMergeCount();

	long[] getRowCellFirstStatistics();

	long[] getRowCellLastStatistics();

	String getSheetRange();

	ArrayList<Boolean> getSheetHiddenStatuses();

	void setReadMetadataOnly(boolean b);

	int[] getRowCellCountStatistics();

	ArrayList<UnstructCellRangeAddress> getMergedRegions();

	void setDebug(boolean b);

	boolean getNextSheet();

	long getNumberOfRowsInCurrentSheet();

	int getNumMergedRegions();

	long getExecuteQueryExecutionTime();

	long getTotalExecutionTime();

	String getPath();

	ReaderType getReaderType();

	String getSpecificSheet();

	void setSpecificSheet(String sheet);

	long getRowCount();

	SaxExcelAnalysis getSaxExcelAnalysis();

	ReaderRow getHeaderRow();
}
