/*
 * Holds one table's columns as they are discovered from parsed queries and records which queries
 * touched the table. A Column is created only when the schema's dbInfo confirms it exists.
 * updateTable is the per-query entry point: it matches select columns, group-by columns, join
 * sides and each aggregate list against this schema and table through MiscUtil, then adds the
 * query's hash. Lookups go through getColumn, so a field seen again reuses its Column and only
 * gains the query.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

public class Table {

	private Schema   schema;
	private String   name;
	private String   validName;
	private String   viewSql;
	private ArrayList<Column>		 columns		   = new ArrayList<Column>();
    /**
     * Maps each query hash to the order in which the table first saw it: 0, 1, 2 and so on.
     */
    private HashMap<Integer,Integer> generatedByQuery  = new HashMap<Integer,Integer>();
    private boolean                  isFact            = false;

	public Table(String name, Schema schema){
		this.name=name;
		if (name != null)
			validName = (name.contains("\"")) ? name.replace("\"", "") : name.toUpperCase();
		this.schema=schema;
	}

	public Table(String name, Schema schema, ParseSql query) {
		this(name, schema);
		updateTable(name, schema, query);
	}
    
    /**
     * Fields that MiscUtil does not resolve to this schema and table come back null or blank and
     * are skipped.
     */
    public void updateTable(String name, Schema schema, ParseSql query) {
		String fc=null;
		// add column if needs to
		for(String field : query.getColumn())  {
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if(fc != null && !fc.trim().isEmpty()) addColumnIfNeeded(fc, query);
		}
		
		for(String field : query.getGroupBy()) {
			fc=MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if(fc != null && !fc.trim().isEmpty()){
				// c is null when dbInfo rejects the column, so no group-by flag is set.
				Column c = addColumnIfNeeded(fc,query);
				if (c != null)
					c.setGroupBy(true);
			}
		}

		addJoinIfNeededs(name, schema.getName(), query);

		addAggregateIfNeededs(query.getSum(), "sum", query);

		addAggregateIfNeededs(query.getCount(), "cnt", query);

		addAggregateIfNeededs(query.getAverage(), "avg", query);

		addAggregateIfNeededs(query.getMin(), "min", query);

		addAggregateIfNeededs(query.getMax(), "max", query);
		
		// Add Query to Table(s)
		addGeneratedByQuery(query);
	}
    
	/**
	 * agg is a short tag such as sum or cnt passed to Column.addAggregateIfNeeded; columns that
	 * dbInfo rejects are only logged.
	 */
	private void addAggregateIfNeededs(ArrayList<String> list, String agg, ParseSql query) {
		for(String column : list){
			String fc=MiscUtil.getColumnIfMatchedSchemaAndTable(column, schema.getName(), name);
			if(fc != null && !fc.isEmpty()){
				Column cl=addColumnIfNeeded(fc,query);
				if (cl != null)
					cl.addAggregateIfNeeded(agg);
				else
					AnalysisLogger.logDebug("DBG:addAggregateIfNeededs - Skipped " + fc + " with " + agg);
			}
		}
	}

	/**
	 * Splits each join condition at '=' and, for each side that resolves to this table, marks the
	 * matched column as joined to the other side's raw text. For A.X=B.Y on table A, the column
	 * matched from A.X gets B.Y.
	 */
	public void addJoinIfNeededs(String table, String schema, ParseSql query) {
		for(String join:query.getJoin()){
			int eq = MiscUtil.indexOf(0, join, "=");
			String field1=join.substring(0, eq);
			String field2=join.substring(eq + 1);
			String fc=MiscUtil.getColumnIfMatchedSchemaAndTable(field1, schema, table);
			if(fc!=null && !fc.isEmpty())addJoinIfNeeded(fc, field2, query);
			fc=MiscUtil.getColumnIfMatchedSchemaAndTable(field2, schema, table);
			if(fc!=null && !fc.isEmpty())addJoinIfNeeded(fc, field1, query);
		}
	}

	/**
	 * Returns the existing column after recording the query on it. Otherwise it returns a new
	 * column if dbInfo validates the schema, the table and the unquoted upper-cased name, or null
	 * if it does not. Names not fully wrapped in quotes are stored upper-cased.
	 */
	public Column addColumnIfNeeded(String name, ParseSql query) {
		Column column = getColumn(name);
		// Only add columns that are valid in the schema.
		if ((column == null) && schema.dbInfo.isValid(schema.getValidName(), validName,
				name.toUpperCase().replace("\"", ""))) {
			if (!name.startsWith("\"") || !name.endsWith("\"")) {
				name = name.toUpperCase();
			}
			column = new Column(name, this, query);
			columns.add(column);
		} else if (column != null)
			column.addGeneratedByQuery(query);
		return column;
	}
	
	/**
	 * Adds a column with no dbInfo check and no link to a query.
	 */
	public void addColumnIfNeededWithoutCheckingSchema(String colName) {
		Column column = getColumn(colName);
		if (column==null) {
			column=new Column(colName,this, true);
			columns.add(column);
		}
	}
    
    /**
     * Returns the first column whose name MiscUtil.oracleEqual matches, or null.
     */
    public Column getColumn(String name) {
		for (Column column : columns) {
			if (column != null && MiscUtil.oracleEqual(column.getName(), name))
				return column;
		}
		return null;
	}
	
	/**
	 * True as soon as any column is aggregate; SchemaToDot uses this to pick the table's layer.
	 */
	public boolean isAggregate() {
		for(Column column:columns){
			if(column!=null && column.isAggregate())return true;
		}
		return false;
	}

	private Column addJoinIfNeeded(String name, String field, ParseSql query) {
		Column column = addColumnIfNeeded(name, query);
		if(column!=null) column.addJoinIfNeeded(field);
		else{
			AnalysisLogger.logDebug("null colum "+ name);
		}
		return column;
	}

	public String getName(){
		return name;
	}
	
	public String getValidName() {
		return validName;
	}

    public String getCleanName() {
    	return SQLOperations.removeDoubleQuoteForPrepareStatement(name);
    }

	public ArrayList<Column> getColumns() {
		return columns;
	}

	public Schema getSchema() {
		return schema;
	}
    
    @Override
    public String toString(){
        return "\n  Table [name="+this.name+", schema="+this.schema.getName()+", columns="+this.columns+",\n"+
        		"    isView=" + this.isView() + ", generatedByQuery:" +this.generatedByQuery.keySet().toString() +  "]";
    }

	public String getViewSql() {
		return viewSql;
	}

	public void setViewSql(String viewSql) {
		this.viewSql = viewSql;
	}
	
	public boolean isView() {
		if (viewSql == null)
			return false;
		return true;
	}

	public HashMap<Integer, Integer> getGeneratedByQuery() {
        return this.generatedByQuery;
    }

    public boolean isGeneratedByQuery(int queryHash) {
        return (this.generatedByQuery.get(queryHash) != null);
    }

    /**
     * A repeated hash keeps its first ordinal, so the values stay 0..size-1 in first-seen order.
     */
    public void addGeneratedByQuery(ParseSql query) {
		int queryHash = query.getQueryHash();
        
		if (this.generatedByQuery.get(queryHash) == null)
    		this.generatedByQuery.put(queryHash, this.generatedByQuery.size());
	}

	public boolean isFact() {
		return this.isFact;
	}

	public void setFact(boolean isFact) {
		this.isFact = isFact;
	}
}
