package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cube found in one table: per column its distinct values, how columns determine
 * each other (o2m, o2o chains), which are extreme, aliases, measures, and the
 * hierarchies (dimGenColumns) built from parent/child pairs. Columns are numbered from 1.
 */
public class AutoCubeData {
	public enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS, DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS,
		DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS, DIM_DESIGNATION_MODE_ALL_FLAT, CONVERT_TO_CSV, DIM_DESIGNATION_MODE_OAV,
		DIM_DESIGNATION_MODE_OAV_DIM, DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM
	}

	public int nf, nr, PKColumnId;
	public boolean[][] o2m;
	public int[] o2o, alias, baseRef, uniqCount;
	public boolean[] extreme, none, noChild, noParent, ignore, used, assigned, remove, measure;
	public boolean extremeColumnExists;
	public HashMap<String, Integer>[] columnsValues;
	public ArrayList<String> headerText;
	public TableFormatScanner tableFormatScanner;
	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
	public DimDesignationMode origDimDesignationMode;
	public ArrayList<AutoCubeDim> autoCubeDimList = new ArrayList<AutoCubeDim>();
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();

	private String tableName;
	private String fKColumn;
	private long maxAlowedDimRows = -1;
	private int columnOffset;
	private double accuracy = 1;
	private ArrayList<Integer> constraint;

	public AutoCubeData(TableFormatScanner tfs, ColumnType[] columnTypes, String source, String sheetOrQuery) {
		this.tableFormatScanner = tfs;
		this.nf = tfs.getColumns();
		this.nr = tfs.getRows();
		this.o2m = tfs.o2m;
		// o2o is cloned, so rebuilding chains leaves the scanner's array unchanged; o2m is shared
		// with the scanner.
		this.o2o = tfs.o2o == null ? new int[nf + 1] : tfs.o2o.clone();
		this.columnsValues = tfs.columnsValues;
		this.headerText = tfs.getHeaderText();
		alias = new int[nf + 1];
		baseRef = new int[nf + 1];
		uniqCount = new int[nf + 1];
		extreme = new boolean[nf + 1];
		none = new boolean[nf + 1];
		noChild = new boolean[nf + 1];
		noParent = new boolean[nf + 1];
		ignore = new boolean[nf + 1];
		used = new boolean[nf + 1];
		assigned = new boolean[nf + 1];
		remove = new boolean[nf + 1];
		measure = new boolean[nf + 1];
		for (int i = 1; i <= nf; i++)
			uniqCount[i] = columnsValues == null ? 0 : columnsValues[i].size();
	}

	/**
	 * p is parent of c when the relation holds one way only; it is never true for a column paired
	 * with itself.
	 */
	private boolean isParentOf(int p, int c) {
		return o2m[p][c] && !o2m[c][p];
	}

	/** rebuilds the o2o chains (next mutually determining column, 0 ends) over the columns still in play */
	public void analyzeUpdateOneMany(boolean clear) {
		// Each column points to the first later column with no relation in either direction. The
		// chains run forward only, and 0 ends a chain.
		for (int i = 1; i <= nf; i++)
			o2o[i] = 0;
		for (int i = 1; i <= nf; i++) {
			// With clear set, alias columns are skipped on both sides.
			if (ignore[i] || (clear && alias[i] != 0))
				continue;
			for (int j = i + 1; j <= nf; j++)
				if (!ignore[j] && !(clear && alias[j] != 0) && !o2m[i][j] && !o2m[j][i]) {
					o2o[i] = j;
					break;
				}
		}
	}

	/** marks the columns that have no parent or no child among the non-extreme, non-alias columns */
	public void analyzeModifyOneMany() {
		for (int i = 1; i <= nf; i++) {
			if (extreme[i] || alias[i] != 0)
				continue;
			boolean child = false, parent = false;
			for (int j = 1; j <= nf; j++) {
				if (i == j || extreme[j] || alias[j] != 0 || ignore[j])
					continue;
				child |= isParentOf(i, j);
				parent |= isParentOf(j, i);
			}
			// A column with no related columns gets both flags set.
			noChild[i] = !child;
			noParent[i] = !parent;
		}
	}

	public boolean isConstarain(int colId) {
		return constraint != null && constraint.contains(colId);
	}

	public boolean isOAVDim() {
		return dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
				|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
	}

	public boolean isHardExtremeMultiValue(int colId) {
		// Every row holds a distinct value. A single row never counts.
		return uniqCount[colId] >= nr && nr > 1;
	}

	public boolean isSoftExtremeMultiValue(int colId) {
		// Accuracy is capped at 0.99, so with nr = 1000 a column needs at least 990 distinct
		// values even when accuracy is 1.
		return uniqCount[colId] >= nr * Math.min(accuracy, 0.99) && nr > 1;
	}

	public boolean isHardExtremeSingleValue(int colId) {
		return uniqCount[colId] <= 1;
	}

	public boolean isSoftExtremeSingleValue(int colId) {
		return uniqCount[colId] <= 2;
	}

	public void setMaxAlowedDimRows(long maxAlowedDimRows) {
		this.maxAlowedDimRows = maxAlowedDimRows;
	}

	public void setColumnsCounts(int nf) {
		this.nf = nf;
	}

	public void setColumnOffset(int columnOffset) {
		this.columnOffset = columnOffset;
	}

	public void setAccuracy(double accuracy) {
		// Zero or negative values are ignored, keeping the previous accuracy (1 by default).
		if (accuracy > 0)
			this.accuracy = accuracy;
	}

	public String getTableName() {
		return tableName;
	}

	/** the table, or the one a "jdbc:...;SCHEMA;OAV:TABLE" source names */
	public void setTableName(String tableName) {
		// Uses the last "OAV:", so "x;OAV:SALES" gives "SALES".
		int loc = tableName == null ? -1 : tableName.lastIndexOf("OAV:");
		this.tableName = loc >= 0 ? tableName.substring(loc + 4) : tableName;
	}

	private int columnId(String name) {
		if (name == null)
			return 0;
		// Quotes are removed on both sides and the first match wins. The result 0 means no column,
		// so PKColumnId 0 means no key.
		String n = name.replace("\"", "");
		for (int i = 1; i <= nf; i++)
			if (headerText.get(i).replace("\"", "").equals(n))
				return i;
		return 0;
	}

	public void setPKColumn(String name) {
		PKColumnId = columnId(name);
	}

	public void setFKColumn(String name) {
		this.fKColumn = name;
	}

	public void setConstraint(ArrayList<Integer> constraint) {
		this.constraint = constraint;
	}

	public boolean isAlias(int colId) {
		return colId > 0 && colId < alias.length && alias[colId] != 0;
	}

	public int getAliasBase(int colId) {
		return alias[colId];
	}

	/** drops the values and the relation matrix once the cube is built */
	public void cleanMemoryFromDimStructure() {
		columnsValues = null;
		tableFormatScanner.columnsValues = null;
	}

	private boolean isNumeric(int colId) {
		ColumnType t = tableFormatScanner.getColType(colId);
		return t == ColumnType.INTEGER || t == ColumnType.FLOAT;
	}

	private boolean isLevel(int colId) {
		return !ignore[colId] && !extreme[colId] && !measure[colId] && alias[colId] == 0 && colId != PKColumnId;
	}

	/**
	 * applies the header hints, marks the measures (hinted ones, and numeric columns that
	 * are neither the key nor part of a parent/child pair) and chains parent/child
	 * columns into hierarchies: dimGenColumns[0] holds the key (or the level columns when
	 * there is no key), each next entry one hierarchy from its lowest level up
	 */
	public AutoCubeBuild generateCubeData(Analyze analyze, TableFormatScanner tfs, boolean createResultFile) {
		HeaderHint h = tfs.hint[0];
		h.analyzeHeaderHints(this);
		h.executeHeaderHints(this);
		for (int i = 1; i <= nf; i++) {
			// Keeps only numeric columns that are not assigned, removed, the key, constrained or
			// hard-hinted.
			if (assigned[i] || remove[i] || i == PKColumnId || isConstarain(i) || !isNumeric(i) || h.isHardHint(i))
				continue;
			boolean unique = uniqCount[i] >= nr && nr > 1;
			if (tfs.getColType(i) == ColumnType.INTEGER && unique)
				continue; // a key, not a measure
			if (!extreme[i] && !(noChild[i] && noParent[i]))
				continue; // a level of a hierarchy
			if (extreme[i] && uniqCount[i] <= 1)
				continue; // a constant
			measure[i] = true;
		}

		dimGenColumns = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> keys = new ArrayList<Integer>();
		if (PKColumnId > 0)
			keys.add(PKColumnId);
		else
			for (int i = 1; i <= nf; i++)
				if (isLevel(i))
					keys.add(i);
		dimGenColumns.add(keys);

		// A leaf is a level column that is parent of no other level column.
		for (int leaf = 1; leaf <= nf; leaf++) {
			if (!isLevel(leaf))
				continue;
			boolean hasChild = false;
			for (int j = 1; j <= nf && !hasChild; j++)
				hasChild = j != leaf && isLevel(j) && isParentOf(leaf, j);
			if (hasChild)
				continue;
			ArrayList<Integer> chain = new ArrayList<Integer>();
			if (PKColumnId > 0)
				chain.add(PKColumnId);
			// The contains check stops a cycle of parents from looping forever. When a key exists,
			// it comes first in every chain.
			for (int c = leaf; c != 0 && !chain.contains(c);) {
				chain.add(c);
				int next = 0; // the closest parent: the one with most distinct values
				for (int p = 1; p <= nf; p++)
					if (p != c && isLevel(p) && isParentOf(p, c) && (next == 0 || uniqCount[p] > uniqCount[next]))
						next = p;
				c = next;
			}
			// A chain holding only the key, or only a leaf with no parent, is dropped.
			if (chain.size() > 1)
				dimGenColumns.add(chain);
		}
		// With a key but no hierarchy, the key alone becomes the one hierarchy.
		if (dimGenColumns.size() == 1 && PKColumnId > 0)
			dimGenColumns.add(new ArrayList<Integer>(keys));
		return new AutoCubeBuild(this);
	}
}
