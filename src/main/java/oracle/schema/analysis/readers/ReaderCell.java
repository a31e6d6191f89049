package oracle.schema.analysis.readers;

/** One cell of a row: its text value and its column (1-based for JDBC). */
public class ReaderCell {
	public enum ERCellType {
		STRING, NUMERIC, BOOLEAN
	}

	/**
	 * The constructors never set this, so it stays STRING unless assigned.
	 */
	public ERCellType type = ERCellType.STRING;
	private final Object source;
	private final String value;
	private final int col;
	private final boolean formula;

	public ReaderCell(Object source, String value, int col, boolean formula) {
		this.source = source;
		this.value = value;
		this.col = col;
		this.formula = formula;
	}

	/**
	 * Leaves source null.
	 */
	public ReaderCell(String value, int col, boolean formula) {
		this(null, value, col, formula);
	}

	public String getValue() {
		return value;
	}

	public int getColumnIndex() {
		return col;
	}
}
