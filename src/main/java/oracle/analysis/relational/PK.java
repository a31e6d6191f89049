/*
 * PK describes one candidate primary-key column: its table and column names, type and nullability,
 * plus flags for which detection path identified it (PL/SQL, Bloom filter or constraint). The
 * data-aware constructor fills the type, nullability and top member name from the per-table column
 * arrays in SchemaBrowseData. Those three fields are set only when the column is found at an index
 * of 1 or more.
 */
package oracle.analysis.relational;

public class PK {
	public boolean PKColumnNullAble;
	public String PKColumnType;
	public String PKColumnName;
	public String PKTableName;
	public String PKSchema;
	public String PKessbaseTopDimensionMemberName;

	public boolean idByPLSQL=false;
	public boolean idByBloom=false;
	public boolean idByConstraint=false;
	
	public PK() {
	}

	public PK(String tableName, String columnName) {
		this.PKColumnName = columnName;
		this.PKTableName = tableName;
	}

	public PK(String tableName, String columnName, String essbaseToAVExportTopValue, SchemaBrowseData data) {
		this(tableName, columnName);
		int i;
		String[] columnNames = data.columnNames.get(tableName);
		String[] columnTypes = data.columnTypes.get(tableName);
		boolean[] columnNullAbles = data.columnNullAbles.get(tableName);

		// The scan starts at index 1, so a column stored at index 0 is never matched, and its
		// fields stay unset.
		if (columnNames != null)
			for (i = 1; i < columnNames.length; i++)
				if (columnName.equals(columnNames[i])) {
					this.PKColumnType = columnTypes[i];
					this.PKColumnNullAble = columnNullAbles[i];
					this.PKessbaseTopDimensionMemberName = essbaseToAVExportTopValue;
				}
	}

	/**
	 * Each flag appends one letter; a column found by Bloom filter and constraint prints as "PK
	 * [PKColumnName=ID, PKTableName=DEPT BC]".
	 */
	@Override
	public 	String toString(){
		
		return "PK [PKColumnName=" + PKColumnName + ", "+"PKTableName=" + PKTableName +" "+ (idByPLSQL?"S":"") +(idByBloom?"B":"") +(idByConstraint?"C":"") +  "]";
	}
}
