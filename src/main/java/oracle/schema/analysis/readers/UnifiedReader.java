package oracle.schema.analysis.readers;

/** The one reader the analysis reads through, whatever the source. */
public class UnifiedReader {
	private final ReaderInterface reader;

	/**
	 * Every method delegates, so a null reader makes each call throw NullPointerException.
	 */
	public UnifiedReader(ReaderInterface reader) {
		this.reader = reader;
	}

	public ReaderInterface getExcelReaderInternal() {
		return reader;
	}

	public ReaderType getReaderType() {
		return reader.getReaderType();
	}

	/** reads a sheet's metadata first; a table has nothing to read ahead */
	public void loadMetadata() {
		// Passes false, which turns metadata-only reading off on the wrapped reader. Nothing is
		// read here.
		reader.setReadMetadataOnly(false);
	}

	public long getRowCount() {
		return reader.getRowCount();
	}

	public long getNumberOfRowsInCurrentSheet() {
		return reader.getNumberOfRowsInCurrentSheet();
	}

	public ReaderRow getHeaderRow() {
		return reader.getHeaderRow();
	}

	public ReaderRow getNextRow() {
		return reader.getNextRow();
	}

	public ReaderRow peekNextRow() {
		return reader.peekNextRow();
	}

	public void finish() throws Exception {
		reader.finish();
	}
}
