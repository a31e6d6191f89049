/*
 * Holds the character distribution of one column, built once in the constructor from the table
 * name, the column name and a map of strings to integers, and only handed out afterwards.
 */
package oracle.schema.analysis.semanticTypes;

import java.util.HashMap;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;

/** What is known of a column's data: its character distribution. */
public class ColumnDataAttribute {
	private final AnalyzeColumnCharDistribution charDistr;

	public ColumnDataAttribute(String tableName, String columnName, HashMap<String, Integer> values) {
		this.charDistr = new AnalyzeColumnCharDistribution(tableName, columnName, values);
	}

	public AnalyzeColumnCharDistribution getCharDistr() {
		return charDistr;
	}
}
