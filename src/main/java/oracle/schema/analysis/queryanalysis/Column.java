/*
 * Records how queries use one column of a table: the aggregate functions applied to it, group-by
 * use, join partners kept as dotted text, and the queries that referenced it. Join partners are
 * resolved to Column objects only when getJoinColumn runs, by looking the table up in the owning
 * table's schema; isJoin is therefore true only for partners found in that schema.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;

/** A column used by queries: its aggregates, group-by use and joins. */
public class Column {
	private final String name;
	private final Table table;
	private boolean groupBy;
	private final ArrayList<String> aggregate = new ArrayList<String>();
	private final ArrayList<String> joinFields = new ArrayList<String>();
	private final HashMap<Integer, Integer> generatedByQuery = new HashMap<Integer, Integer>();

	public Column(String name, Table table, ParseSql query) {
		this.name = name;
		this.table = table;
		addGeneratedByQuery(query);
	}

	public Column(String name, Table table, boolean withoutQuery) {
		this.name = name;
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public Table getTable() {
		return table;
	}

	public void setGroupBy(boolean groupBy) {
		this.groupBy = groupBy;
	}

	public void addAggregateIfNeeded(String agg) {
		if (!aggregate.contains(agg))
			aggregate.add(agg);
	}

	public void addGeneratedByQuery(ParseSql query) {
		if (query != null)
			generatedByQuery.putIfAbsent(query.getQueryHash(), generatedByQuery.size());
	}

	/** records a join to SCHEMA.TABLE.COLUMN */
	public void addJoinIfNeeded(String otherField) {
		if (!joinFields.contains(otherField))
			joinFields.add(otherField);
	}

	/** the joined columns found in this column's schema */
	public ArrayList<Column> getJoinColumn() {
		ArrayList<Column> res = new ArrayList<Column>();
		Schema schema = table.getSchema();
		for (String field : joinFields) {
			ArrayList<String> parts = MiscUtil.splitName(field);
			if (parts.size() < 2)
				continue;
			// The second-to-last part is the table; a partner that names another schema makes col
			// null and is skipped, and duplicates are added only once.
			Table t = schema.getTable(parts.get(parts.size() - 2));
			String col = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(),
					parts.get(parts.size() - 2));
			Column c = t == null || col == null ? null : t.getColumn(col);
			if (c != null && !res.contains(c))
				res.add(c);
		}
		return res;
	}

	public boolean isAggregate() {
		return !aggregate.isEmpty();
	}

	public boolean isJoin() {
		return !getJoinColumn().isEmpty();
	}

	public ArrayList<String> getAggragate() {
		return aggregate;
	}

	public HashMap<Integer, Integer> getGeneratedByQuery() {
		return generatedByQuery;
	}

	@Override
	public String toString() {
		return name + (groupBy ? " (group by)" : "") + (aggregate.isEmpty() ? "" : " " + aggregate);
	}
}
