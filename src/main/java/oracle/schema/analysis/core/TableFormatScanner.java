/*
 * Reads the header row and then every data row from a UnifiedReader, numbering each distinct value
 * per column, and compares those numbers for every ordered pair of columns. setHeader sizes all
 * per-column arrays to nf+1 and has to run before the other methods; loadExcel calls it, fills
 * columnsValues, o2m and o2o, and copies them into a SaxExcelAnalysis. setAndRetrieveColumnsType
 * types columns only from values loadExcel collected, so if it runs before loadExcel every column
 * comes out EMPTY.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Reads a table (header row first, then data rows), keeps the distinct values of each
 * column and finds which columns determine which: o2m[i][j] is true when some value
 * of column i occurs with two or more values of column j (i does not determine j).
 * Columns are numbered from 1; index 0 is unused.
 */
public class TableFormatScanner {
	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
	private static final Pattern DATE = Pattern
			.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)?");

	public HeaderHint[] hint;
	public boolean[][] o2m;
	public int[] o2o;
	public SaxExcelAnalysis saxExcelAnalysis;
	public HashMap<String, Integer>[] columnsValues;
	public UnifiedReader excelReader;
	public int nrh; // header row number
	public String columnPrefix = "";

	private int nf;
	private int nr;
	private int columnOffset;
	private ArrayList<String> headerText = new ArrayList<String>();
	private ColumnType[] colTypes;
	private ReaderRow peekedRow;
	private boolean[] recurring;

	public TableFormatScanner(UnifiedReader reader) {
		this.excelReader = reader;
	}

	@SuppressWarnings("unchecked")
	private void setHeader(ReaderRow header) {
		// nf is the header's last cell number, so gaps before that cell still get slots, with
		// empty header text.
		nf = header == null ? 0 : Math.max(header.getLastCellNum(), 0);
		columnOffset = header == null ? 0 : Math.max(header.getFirstCellNum() - 1, 0);
		headerText = new ArrayList<String>();
		headerText.add("");
		for (int c = 1; c <= nf; c++) {
			ReaderCell cell = header.getCell(c);
			// a JDBC header holds quoted column names; the header text is the plain name
			headerText.add(cell == null || cell.getValue() == null ? ""
					: SQLOperations.removeDoubleQuoteForPrepareStatement(cell.getValue()));
		}
		recurring = new boolean[nf + 1];
		// nothing known of the values yet: no relations
		columnsValues = new HashMap[nf + 1];
		for (int c = 0; c <= nf; c++)
			columnsValues[c] = new HashMap<String, Integer>();
		o2m = new boolean[nf + 1][nf + 1];
		for (int i = 1; i <= nf; i++)
			for (int j = 1; j <= nf; j++)
				o2m[i][j] = i != j;
		o2o = new int[nf + 1];
		hint = new HeaderHint[nf + 1];
		// hint[0] is built with the column count and is given the whole header; hint[1..nf] hold
		// one hint per column.
		hint[0] = new HeaderHint(this, nf);
		for (int c = 1; c <= nf; c++)
			hint[c] = new HeaderHint(this);
		hint[0].setColNames(new ArrayList<String>(headerText));
	}

	/** reads the header alone and tells whether every column carries a hard hint */
	public boolean loadHeaderRowAreAllHardHints() {
		ReaderRow header = excelReader.getHeaderRow();
		if (header == null)
			return false;
		setHeader(header);
		if (nf == 0)
			return false;
		hint[0].analyzeHeaderHints(new ArrayList<String>(headerText), this);
		return hint[0].isHardHint();
	}

	public void loadExcel(UnifiedReader reader) throws Exception {
		this.excelReader = reader;
		ReaderRow header = reader.getNextRow();
		if (header == null)
			throw new Exception("no header row");
		nrh = (int) header.getRowNum();
		setHeader(header);

		// ids gives each distinct value of a column a dense number 0, 1, 2... in order of first
		// appearance, so rows can be stored as int arrays and the numbers used as array indexes
		// below; a missing cell counts as the value "".
		ArrayList<HashMap<String, Integer>> ids = new ArrayList<HashMap<String, Integer>>();
		for (int c = 0; c <= nf; c++)
			ids.add(new HashMap<String, Integer>());
		ArrayList<int[]> rows = new ArrayList<int[]>();
		ReaderRow row;
		nr = 0;
		long last = -1;
		while ((row = reader.getNextRow()) != null) {
			// Only the first data row is kept as peekedRow.
			if (peekedRow == null)
				peekedRow = row;
			int[] r = new int[nf + 1];
			for (int c = 1; c <= nf; c++) {
				ReaderCell cell = row.getCell(c);
				String v = cell == null || cell.getValue() == null ? "" : cell.getValue();
				columnsValues[c].merge(v, 1, Integer::sum);
				Integer id = ids.get(c).get(v);
				if (id == null) {
					id = ids.get(c).size();
					ids.get(c).put(v, id);
				}
				r[c] = id;
			}
			rows.add(r);
			last = row.getRowNum();
			nr++;
		}

		// Replaces the all-true matrix built by setHeader: here every pair starts false and
		// becomes true only when the data proves it.
		o2m = new boolean[nf + 1][nf + 1];
		for (int i = 1; i <= nf; i++) {
			int[] seen = new int[ids.get(i).size()];
			for (int j = 1; j <= nf; j++) {
				if (i == j)
					continue;
				java.util.Arrays.fill(seen, -1);
				// seen[v] holds the column j id first paired with the column i id v. Rows
				// (A,x),(A,y) set o2m[i][j], because A meets two values, while rows (A,x),(B,x)
				// leave it false. The work grows with nf squared times the row count.
				for (int[] r : rows) {
					if (seen[r[i]] < 0)
						seen[r[i]] = r[j];
					else if (seen[r[i]] != r[j]) {
						o2m[i][j] = true;
						break;
					}
				}
			}
		}
		o2o = new int[nf + 1];
		// o2o[i] is the first later column with which column i determines both ways, or 0 if there
		// is none. With no data rows every o2m entry stays false, so every column except the last
		// is linked to the next one.
		for (int i = 1; i <= nf; i++)
			for (int j = i + 1; j <= nf; j++)
				if (!o2m[i][j] && !o2m[j][i]) {
					o2o[i] = j;
					break;
				}

		saxExcelAnalysis = reader.getExcelReaderInternal().getSaxExcelAnalysis();
		if (saxExcelAnalysis == null)
			saxExcelAnalysis = new SaxExcelAnalysis(true, true);
		saxExcelAnalysis.o2m = o2m;
		saxExcelAnalysis.o2o = o2o;
		saxExcelAnalysis.columnsValues = columnsValues;
		saxExcelAnalysis.firstDataRow = peekedRow;
		saxExcelAnalysis.lastValidRowNumber = last;
		// A header row already set by the reader is kept.
		if (saxExcelAnalysis.getHeaderRow() == null)
			saxExcelAnalysis.setHeaderRow(header);
	}

	/** types each column from its values: EMPTY, INTEGER, FLOAT, DATE or STRING */
	public ColumnType[] setAndRetrieveColumnsType() {
		colTypes = new ColumnType[nf + 1];
		for (int c = 1; c <= nf; c++) {
			// Each test can only turn from true to false, so a single non-empty value that fails a
			// test decides the column. INTEGER is checked before FLOAT because integers also parse
			// as doubles, and DATE needs yyyy-mm-dd with an optional time. Values {"1","2.5"} give
			// FLOAT, {"1","x"} give STRING, and only empty strings give EMPTY.
			boolean any = false, isInt = true, isFloat = true, isDate = true;
			if (columnsValues != null)
				for (String v : columnsValues[c].keySet()) {
					if (v.isEmpty())
						continue;
					any = true;
					if (isInt && !INTEGER.matcher(v).matches())
						isInt = false;
					if (isFloat) {
						try {
							Double.parseDouble(v);
						} catch (NumberFormatException e) {
							isFloat = false;
						}
					}
					if (isDate && !DATE.matcher(v).matches())
						isDate = false;
				}
			colTypes[c] = !any ? ColumnType.EMPTY
					: isInt ? ColumnType.INTEGER : isFloat ? ColumnType.FLOAT : isDate ? ColumnType.DATE : ColumnType.STRING;
		}
		return colTypes;
	}

	public ColumnType[] getColTypes() {
		return colTypes;
	}

	public ColumnType getColType(int colId) {
		// Falls back to STRING for id 0, out-of-range ids and calls made before
		// setAndRetrieveColumnsType.
		if (colTypes == null || colId <= 0 || colId >= colTypes.length)
			return ColumnType.STRING;
		return colTypes[colId];
	}

	public int getColumns() {
		return nf;
	}

	int getRows() {
		return nr;
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	public String getHeaderText(int colId) {
		return headerText.get(colId);
	}

	ArrayList<String> getHeaderText() {
		return headerText;
	}

	public void setHeaderText(ArrayList<String> headerText) {
		this.headerText = headerText;
	}

	public ReaderRow getPeekedRow() {
		return peekedRow;
	}

	/**
	 * recurring is created in setHeader, so calling this earlier throws NullPointerException.
	 */
	public void setRecurring(int colId, boolean value) {
		recurring[colId] = value;
	}
}
