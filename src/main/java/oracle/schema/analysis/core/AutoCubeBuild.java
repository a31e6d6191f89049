/*
 * Presents the cube held in an AutoCubeData as names. Measures are the columns flagged in measure,
 * and hierarchies are the dimGenColumns entries after the first. Each column appears under its
 * generated unique name once generateColumnNames has run, and otherwise under its header text.
 * toString joins the table, key, measures and hierarchies into a summary with one line per item.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;

/** The cube built from an AutoCubeData: named measures and hierarchies. */
public class AutoCubeBuild {
	public AutoCubeData autoCubeData;
	private String[] columnNames;

	public AutoCubeBuild(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
	}

	/** gives each column a unique level or measure name */
	public void generateColumnNames() {
		AutoCubeData a = autoCubeData;
		// Sized nf+1 because columns are numbered from 1, so slot 0 stays null.
		columnNames = new String[a.nf + 1];
		for (int i = 1; i <= a.nf; i++)
			columnNames[i] = a.tableFormatScanner.hint[0].getUniqueObjectName(i, a);
	}

	private String name(int colId) {
		// Falls back to the header text when names were never generated or a column has none.
		return columnNames != null && columnNames[colId] != null ? columnNames[colId] : autoCubeData.headerText.get(colId);
	}

	public ArrayList<String> getMeasures() {
		ArrayList<String> res = new ArrayList<String>();
		for (int i = 1; i <= autoCubeData.nf; i++)
			if (autoCubeData.measure[i])
				res.add(name(i));
		return res;
	}

	/** the hierarchies, each from its lowest level up */
	public ArrayList<ArrayList<String>> getHierarchies() {
		ArrayList<ArrayList<String>> res = new ArrayList<ArrayList<String>>();
		// Starts at 1 because dimGenColumns[0] holds the key or level columns, not a hierarchy.
		for (int h = 1; h < autoCubeData.dimGenColumns.size(); h++) {
			ArrayList<String> levels = new ArrayList<String>();
			for (int c : autoCubeData.dimGenColumns.get(h))
				levels.add(name(c));
			res.add(levels);
		}
		return res;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("table: ").append(autoCubeData.getTableName()).append('\n');
		// A PKColumnId of 0 means no key column was resolved, so the key line is left out.
		if (autoCubeData.PKColumnId > 0)
			sb.append("key: ").append(name(autoCubeData.PKColumnId)).append('\n');
		ArrayList<String> measures = getMeasures();
		if (!measures.isEmpty())
			sb.append("measures: ").append(String.join(", ", measures)).append('\n');
		for (ArrayList<String> levels : getHierarchies())
			sb.append("hierarchy: ").append(String.join(" -> ", levels)).append('\n');
		return sb.toString();
	}
}
