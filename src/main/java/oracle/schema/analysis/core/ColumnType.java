/*
 * The kinds of column TableFormatScanner assigns from a column's values, EMPTY when no value is
 * present.
 */
package oracle.schema.analysis.core;

public enum ColumnType {
	EMPTY, INTEGER, FLOAT, DATE, STRING
}
