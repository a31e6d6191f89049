package oracle.schema.analysis.readers;

import java.util.ArrayList;

/** A row of cells; cells carry their own column index. */
public class ReaderRow {
	private final ArrayList<ReaderCell> cells;
	private final long rowNum;

	public ReaderRow(ArrayList<ReaderCell> cells, long rowNum) {
		// A null list becomes empty, so no method needs a null check.
		this.cells = cells == null ? new ArrayList<ReaderCell>() : cells;
		this.rowNum = rowNum;
	}

	public long getRowNum() {
		return rowNum;
	}

	/**
	 * A row whose cells are all null or empty counts as empty.
	 */
	public boolean isEmpty() {
		for (ReaderCell c : cells)
			if (c != null && c.getValue() != null && !c.getValue().isEmpty())
				return false;
		return true;
	}

	/** number of non empty cells */
	public int getNumberOfFields() {
		int n = 0;
		for (ReaderCell c : cells)
			if (c != null && c.getValue() != null && !c.getValue().isEmpty())
				n++;
		return n;
	}

	/** number of cells a header made of this row would have */
	public int getNumberOfHeaderFields() {
		// Counts every cell, empty ones included, unlike getNumberOfFields.
		return cells.size();
	}

	public int getFirstCellNum() {
		// Taken from the first and last cells in list order, not the smallest and largest index.
		// Returns -1 when there are no cells.
		return cells.isEmpty() ? -1 : cells.get(0).getColumnIndex();
	}

	public int getLastCellNum() {
		return cells.isEmpty() ? -1 : cells.get(cells.size() - 1).getColumnIndex();
	}

	public ReaderCell getCell(int colId) {
		// Returns the first cell with that index, or null if there is none.
		for (ReaderCell c : cells)
			if (c != null && c.getColumnIndex() == colId)
				return c;
		return null;
	}
}
