package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;

/** The tables and columns of one schema that a query workload uses, and the queries. */
public class Schema {
	private final String name;
	private final String validName;
	public DBInfo dbInfo;
	public ArrayList<ParseSql> query = new ArrayList<ParseSql>();
	/**
	 * SchemaToDot compares this hash with each column's query hashes to colour the latest query's
	 * columns red.
	 */
	public int lastQueryStartId; // hash of the last query added
	private final ArrayList<Table> tables = new ArrayList<Table>();

	public Schema(String name, DBInfo dbInfo) {
		this.name = name;
		this.validName = MiscUtil.oracleName(name);
		this.dbInfo = dbInfo == null ? new DBInfo() : dbInfo;
	}

	public String getName() {
		return name;
	}

	public String getValidName() {
		return validName;
	}

	public ArrayList<Table> getTables() {
		return tables;
	}

	public Table getTable(String tableName) {
		for (Table t : tables)
			if (MiscUtil.oracleEqual(t.getName(), tableName))
				return t;
		return null;
	}

	/** adds the tables and columns of a parsed query that belong to this schema */
	public void addQuery(ParseSql sql) {
		boolean used = false;
		for (String qualified : sql.getTables()) {
			ArrayList<String> parts = MiscUtil.splitName(qualified);
			// Only two-part SCHEMA.TABLE names of this schema are taken. Three-part names and
			// other schemas are skipped.
			if (parts.size() != 2 || !MiscUtil.oracleEqual(parts.get(0), name))
				continue;
			// Unquoted table names are stored in upper case, so lookups match however the SQL
			// spelled them.
			String tableName = parts.get(1).startsWith("\"") ? parts.get(1) : parts.get(1).toUpperCase();
			Table t = getTable(tableName);
			if (t == null)
				tables.add(new Table(tableName, this, sql));
			else
				t.updateTable(tableName, this, sql);
			used = true;
		}
		// A query is recorded only when at least one of its tables belongs to this schema.
		if (used) {
			query.add(sql);
			lastQueryStartId = sql.getQueryHash();
		}
	}

	@Override
	public String toString() {
		return "Schema [name=" + name + ", tables=" + tables + "]";
	}
}
