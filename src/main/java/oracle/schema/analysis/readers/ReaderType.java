/*
 * Names the three kinds of row source that getReaderType reports.
 */
package oracle.schema.analysis.readers;

public enum ReaderType {
	READER_JDBC, READER_SMART_XLSX, READER_ESSBASE
}
