/*
 * Scans database tables on a worker thread to find columns whose distinct-value count is close
 * enough to the row count to serve as primary-key candidates, and records them in the shared
 * SchemaBrowseData. poolRun borrows one exclusive connection and polls table names from the shared
 * queue until it is empty. For each table it stores the declared primary keys and calls
 * getBestCandidateForPK, which reads or computes row and per-column distinct counts, caches them
 * in data, and appends matching columns to data.pk through addPKToData. Per-table results live in
 * public instance fields that are overwritten for every table, and query text is built in reusable
 * StringBuilders whose fixed prefixes are set up once in the constructor.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Several instances can drain the same data.tableQueue; poll removes each name, so a queued table
 * is handled by only one thread.
 */
public class BestCandidateForPKInTable extends Thread
{
	/**
	 * Table being processed; poolRun sets it before each getBestCandidateForPK call, which reads
	 * it instead of taking a parameter.
	 */
	public String table;
	public String err = "";
	/**
	 * Candidate key columns of the last table that reached the recording step; other tables leave
	 * the previous value in place.
	 */
	public String[] pkColNameList = null;
	/**
	 * Distinct counts of the current table: entries from index 1 line up with columnName indexes,
	 * and the last entry is read as the row count.
	 */
	public long[] cnts = null;
	public String[] columnName = null;
	private SchemaBrowseData data;
	private int  threadNum;
	
	/**
	 * Limit on rows times columns; for example 2,000,000 rows × 60 columns = 120,000,000 is at or
	 * above it and sends getTableColumnsDistinctCount to its per-column path.
	 */
	private static final long maxTableValuesToExecuteOnPararllel = 100000000L;
	private static final String  querySelectCountCD= "select count(*), count(distinct(";
	private static final String  querySelectCountDistinct = "select count(*) from (select distinct * from ";
	private static final String  querySelectCount = "select count(*) from ";
	private static final String  querySelectCD = "select count(distinct(";
	private String queryCDFrom = ")) from ";
	private String  querySampleSample= " sample(0.1)";
	
	
	/**
	 * Each builder keeps a fixed prefix ending with data.doubleQuoteForOracle, and its recorded
	 * base length lets every use truncate back to that prefix before appending a column and table.
	 */
	private StringBuilder queryCD = new StringBuilder(querySelectCD);
	private int queryCDBaseLength=0;

	
	private StringBuilder querySample = new StringBuilder(querySelectCountCD);
	private int querySampBaseleLength=0;

	private StringBuilder queryColumn = new StringBuilder(querySelectCD);
	private int queryColumnBaseLength=0;


	private StringBuilder queryRows = new StringBuilder(querySelectCount);
	private int queryRowsBaseLength=0;

	private StringBuilder queryDistinctRows = new StringBuilder(querySelectCountDistinct);
	private int queryDistinctRowsBaseLength=0;

	private String[] columnType;
	private boolean[] columnNullAble;

	
	/**
	 * Must run once per instance and only after data is set: it prepends the quote to queryCDFrom
	 * and querySampleSample in place, so a second call would add the quotes again.
	 */
	private void initQueryBuilders()
	{
		queryCD.ensureCapacity(8192);
		queryCD.append(data.doubleQuoteForOracle);
		queryCDBaseLength = queryCD.length();

		querySample.ensureCapacity(8192);
		querySample.append(data.doubleQuoteForOracle);
		querySampBaseleLength = querySample.length();

		queryColumn.ensureCapacity(1024);
		queryColumn.append(data.doubleQuoteForOracle);
		queryColumnBaseLength = queryColumn.length();

		queryRows.ensureCapacity(1024);
		queryRows.append(data.doubleQuoteForOracle);
		queryRowsBaseLength = queryRows.length();

		queryDistinctRows.ensureCapacity(1024);
		queryDistinctRows.append(data.doubleQuoteForOracle);
		queryDistinctRowsBaseLength = queryDistinctRows.length();
		
		// The quote goes on both sides, so a query reads count(distinct(<quote>col<quote>)) from
		// <quote>table, and callers append the closing quote after the table name.
		queryCDFrom = data.doubleQuoteForOracle + queryCDFrom + data.doubleQuoteForOracle;
		// The leading quote closes the quoted table name before Oracle's sample clause.
		querySampleSample =data.doubleQuoteForOracle + querySampleSample;
	}

	
	/**
	 * threadNum is used only in the thread name.
	 */
	public BestCandidateForPKInTable(int i,SchemaBrowseData data)
	{
		this.threadNum = i;
		this.data = data;
		setName("BestCandidateForPKInTable(" +  threadNum + ") ");
		initQueryBuilders();
	}

	@Override
	public void run() 
	{
		poolRun();
	}

	/**
	 * Runs on the calling thread when invoked directly rather than through start.
	 */
	public void poolRun()
	{
		// One connection and its statement serve every table in the loop and are returned only
		// after the queue is empty.
		Pair<Connection,Statement> connPair = data.getExclusiveRollingConnection();
		DatabaseMetaData dbMetaData = null;
		// If metadata cannot be read, dbMetaData stays null and is still passed to
		// getTablePrimaryKeys.
		try { dbMetaData = connPair.getKey().getMetaData(); } catch (SQLException e1) { AnalysisLogger.logError(e1.getMessage()); }
		long startTime = System.nanoTime();
		// The first fact table's row count is the reference for the size filter in
		// getBestCandidateForPK.
		factRowCount = data.rowCounts.get(data.factTableName.get(0));
		AnalysisLogger.log("poolRun:factRowCount=" + factRowCount + " " + data.factTableName.get(0));
		
		int cnt = 0;
		while((table=data.tableQueue.poll()) != null)
		{
			try
			{
				// Declared keys are stored only when the shared map exists.
				if (data.tablePrimaryKey != null)
					data.tablePrimaryKey.put(table, JDBCScans.getTablePrimaryKeys(data.schema, dbMetaData, table));
				getBestCandidateForPK(connPair.getKey(), connPair.getValue());
				if (err.length() > 0)
					AnalysisLogger.log(err);
			} catch (SQLException e) { AnalysisLogger.log(table + " thread stopped abnormaly: " + e.getMessage());
			}
			// Statistics print on the first table and then every 10th, or every 100th with
			// minimizeLogs: with 10, cnt values 0, 10 and 20 trigger. cubeToDotSync keeps output
			// from threads apart.
			if (cnt++ % (SchemaBrowseData.minimizeLogs ? 100 : 10) == 0)
				synchronized(data.cubeToDotSync)
				{
					CubeToDot.displayInfoStatistics(data);
				}
		}
	
		data.returnExclusiveConnection(connPair);
		
		totalExecutionTime += System.nanoTime() - startTime;

		synchronized(data.timings.totalBestCandidateForPKInTable)
		{
			data.timings.totalBestCandidateForPKInTable += totalExecutionTime;
		}
		synchronized(data.timings.queryBestCandidateForPKInTable)
		{
			data.timings.queryBestCandidateForPKInTable += executeQueryExecutionTime;
		}

		AnalysisLogger.log("BestCandidateForPKInTable(" + this.numOfQueries + ")-> Total exec: " + (totalExecutionTime/1000000L) + " [ms]," + "query exec: " + (executeQueryExecutionTime/1000000L) + " [ms]");

	}
    


	/**
	 * Returns without recording for empty tables, tables of at most two columns, tables with no
	 * distinct counts or listed in skipNames, and oversized tables.
	 */
	private void getBestCandidateForPK(Connection conn, Statement stmt) throws SQLException
    {
		
    	int potentialPKs =0;
		long rowCount = -1;
		int columnCount = 0;
		String _table = data.getSchemaDotTable(table);
		
		try
		{

			// A cached count of zero or less is queried again; the new count is cached only when
			// no entry exists, and an empty table ends the scan.
			if (data.rowCounts != null && data.rowCounts.containsKey(table))
				rowCount = data.rowCounts.get(table);
			if (rowCount <=0)
			{
				rowCount = SQLOperations.getRowCount(stmt, data.schema, _table);
				if (!data.rowCounts.containsKey(table))
					data.rowCounts.put(table, rowCount);
				if (rowCount <= 0)
					return;
			}
			
			columnName = data.getTableColumnNames(table, stmt);
			columnType = data.getTableColumnTypes(table);
			columnNullAble = data.getTableColumnNullAbles(table);

			columnCount = columnName.length;

			// Tables with one or two columns are never given candidates.
			if (columnCount <= 2) return;

			cnts  =data.columnDistinctCounts.get(table);
			if (cnts == null)
			{
				cnts = SQLOperations.getTableColumnDistinctCounts(conn, data.schema, _table, columnName, rowCount);
				if (cnts != null)
					data.columnDistinctCounts.put(table, cnts); 
			}
			
			data.removeEmptyColumns(stmt, table);
		} catch (Exception e) { AnalysisLogger.logError(e.getMessage());}

		if (cnts == null || data.skipNames.contains(table))
			return;
		data.scannedTables.incrementAndGet();

		
		// A table is excluded only when both limits apply: for example with ratio 0.5 and
		// 1,000,000 fact rows, a 600,000-row table also above dimAlwaysAllowedRows is excluded.
		if ( data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows &&
			 data.getFactDimRatio() > 0 && rowCount > data.getFactDimRatio() * factRowCount)
		{
			data.excludedDimTableList.add(table);
			AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " too large (" + rowCount + ")");
			return;
		}
		
		if (data.isEssbaseToAVExportTable(table))
		{
			setEssbaseToAVExportTopName(table, stmt);
		}

		// From here the row count is the last cnts entry, and the cache keeps the larger of the
		// old and new counts.
		rowCount = cnts[cnts.length-1];
		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		else
		{
			long r = data.rowCounts.get(table);
			if (r < rowCount)
				data.rowCounts.put(table, rowCount);
		}


		long distinctRowCount = 0;
		String[] resultColumnName= new String[columnCount+1];
		
		// vrc is the row count the ratios are divided by. There are at most two passes: one on all
		// rows, and one on the distinct row count when duplicate rows explain the missing
		// uniqueness. Nothing runs once vrc is not above minimalCd.
		for (long vrc= rowCount; vrc > data.minimalCd;)
		{
			long mx = 0;
			for (int i=1; i<columnCount; ++i)
			{
				// Index 0 is skipped. Example: if getAccuracy() gave 0.99 and vrc is 1000, a
				// column with 995 distinct values (0.995) becomes a candidate, while one with 980
				// only raises mx.
				long cnt = cnts[i];
				
				// distinct ratio reaches the required accuracy
				if (cnt/(vrc*1.0) >= data.getAccuracy())
					resultColumnName[potentialPKs++] = columnName[i];
				else if (mx < cnt)
					mx = cnt;
					
			}
			
			// With no candidate on the first pass, a distinct-row count equal to the best column's
			// count shows whole duplicate rows: 1000 rows, 950 distinct rows and a best column of
			// 950 rerun the test against 950, giving a ratio of 1.
			if ((potentialPKs  <= 0) && (distinctRowCount == 0) )
			{
					if (mx > 1)
					{
						// count distinct rows to detect duplicate rows
						long queryStart = System.nanoTime();
						distinctRowCount = getColumnDistinctCount("**",table, data, 0, stmt);
						
						executeQueryExecutionTime += (System.nanoTime() - queryStart);

						numOfQueries++;
						
						if (distinctRowCount  == mx)
						{
							// cnts[0] keeps the full row count, while the last entry and vrc
							// switch to the distinct row count for the second pass.
							cnts[0] = rowCount;
							vrc = cnts[cnts.length-1] = distinctRowCount;
							AnalysisLogger.log("Table " + table + " has " + (rowCount-distinctRowCount) + " duplicate rows: ignoring duplicates");
						}
					}
			}
			else if (potentialPKs  <= 0)
			{
				return;
			}
			
			
			// Also reached when no distinct-row query ran (mx at most 1) or it returned -1; then
			// an empty list is recorded, addPKToData adds nothing, and maxDimsRowCount is still
			// updated.
			if (distinctRowCount <= 0 || potentialPKs > 0)
			{
				long maxDistinctMemberCount = 0;
				// Largest per-column count, leaving out index 0 and the trailing row count.
				for (int i = 1; i < cnts.length-1; i++)
					if (maxDistinctMemberCount < cnts[i])
						maxDistinctMemberCount = cnts[i];
				synchronized(data.maxDimsRowCount)
				{
					if (data.maxDimsRowCount < maxDistinctMemberCount)
						data.maxDimsRowCount = maxDistinctMemberCount;
				}

				pkColNameList = Arrays.copyOfRange(resultColumnName, 0, potentialPKs);
				
				AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table  + " (" + pkColNameList.length + " PKs) --> " + Arrays.toString(cnts));
				addPKToData();
				return;
			}
		}

	}
	
	/**
	 * Reads the TOP column of one row, since rownum < 2 limits Oracle to a single row; any SQL
	 * error leaves null. addPKToData attaches this field to each PK it creates.
	 */
	private void setEssbaseToAVExportTopName(String table, Statement stmt)
	{
		String query = "select TOP from  " + SQLOperations.addDoubleQuoteForOracle(table) +  " where rownum <2";

		try (ResultSet rset = stmt.executeQuery(query))
		{
			rset.next();
			essbaseToAVExportTopValue = rset.getString(1);
		} 
		catch (SQLException e) {
			essbaseToAVExportTopValue = null;
		}
	}
	
	private long[] getTableColumnsDistinctCountFromStatistics(int columnCount,Statement stmt)
	{
		return null;
	}
    
    long executeQueryExecutionTime =0L;
    long totalExecutionTime =0L;
    private int numOfQueries = 0;
	public String essbaseToAVExportTopValue;
	long factRowCount= -1;
	
	/**
	 * Fills cnts with one slot per column plus a trailing row count; columns with null or empty
	 * names are skipped. Returns null for an empty or oversized non-fact table.
	 */
	private long[] getTableColumnsDistinctCount(int columnCount, Statement stmt,Connection conn)
	{
		cnts = new long[columnCount+1];
		boolean failed = false;
	    
		long tableValue;

		numOfQueries++;

		long startTime = System.nanoTime();
		
		// The row count is cached only when no entry exists.
		long rowCount = SQLOperations.getRowCount(stmt, table);
		
		executeQueryExecutionTime += (System.nanoTime() - startTime);

		cnts[cnts.length-1] = rowCount;
		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		long factRowCount = data.rowCounts.get(data.factTableName.get(0));
		
		if (!data.factTableName.contains(table))
		{
			if (rowCount <= 0)
			{
				AnalysisLogger.log("getTableColumnsDistinctCount: Empty Query CD from table " + table );
				return null;
			}
			
			if ( data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows &&
				 data.getFactDimRatio() > 0 && rowCount > data.getFactDimRatio() * factRowCount)
			{
				data.excludedDimTableList.add(table);
				AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " too large (" + rowCount + ")");
				return null;
			}
		}

		// Example: 500,000 rows × 40 columns = 20,000,000 is under the limit, so every named
		// column from index 1 is counted. execFullCDQuery returns failed unchanged, so the second
		// branch depends only on the size test.
		tableValue = rowCount * columnCount ;
		
		if (tableValue < maxTableValuesToExecuteOnPararllel  && columnCount > 1)
		{
			generateCDQuery(queryCD);
			
			numOfQueries++;

			startTime = System.nanoTime();

			failed = execFullCDQuery(conn, stmt, queryCD, failed, 1);

			executeQueryExecutionTime += (System.nanoTime() - startTime);
		}

		if (columnCount > 1 && (tableValue >= maxTableValuesToExecuteOnPararllel || failed))
		{
			if (failed)
				AnalysisLogger.log("large count distinct query failed on table " + table + " (" + rowCount + " x " + columnCount + ")\n" + "dividing to smaller queries");


			generateCDSampleQuery(querySample);

			numOfQueries++;

			startTime = System.nanoTime();

			execFullCDQuery(conn, stmt, querySample, failed, 0);
			
			executeQueryExecutionTime += (System.nanoTime() - startTime);

			
			for (int i = 1; i < columnName.length; i++)
			{
			    long columnTime = System.nanoTime();
				if (columnName[i] == null || columnName[i].isEmpty())
		    	{
			    	cnts[i] = -1;
		    		continue;
		    	}

				// The bar for a separate query is cnts[0] × accuracy^(cnts[0]/rowCount), and
				// cnts[0] must exceed 1; with accuracy 0.99, cnts[0] 1000 and rowCount 1000 the
				// bar is 990.
				double sampleAccuracy = Math.pow(data.getAccuracy(), ((cnts[0] * 1.0) / rowCount));

				if ((cnts[0] * sampleAccuracy) < cnts[i] && cnts[0] > 1)
				{
					if (queryColumnBaseLength < queryColumn.length())
						queryColumn.delete(queryColumnBaseLength, queryColumn.length());
					queryColumn.append(columnName[i]);
					queryColumn.append(queryCDFrom).append(table).append(data.doubleQuoteForOracle);
					numOfQueries++;
					long queryStart = System.nanoTime();
					try (ResultSet rset = stmt.executeQuery(queryColumn.toString()))
					{
						executeQueryExecutionTime += (System.nanoTime() - queryStart);

						rset.next();
						cnts[i] = rset.getInt(1);
					}
					catch (SQLException e)
					{
						// -1 marks the column as uncounted, and the failure is added to the shared
						// failedCDQueryCount.
						cnts[i] = -1;
						data.failedCDQueryCount.incrementAndGet();
						AnalysisLogger.log("small count distinct query failed on table " + table + "." + columnName[i] +  " (" + rowCount + " x " + columnCount + ")" );
					}

				}
			    
				columnTime = System.nanoTime() - columnTime;
			    // Integer division drops fractions, so only columns taking at least two whole
			    // seconds are logged: 1.9 s gives 1, which is not above 1.
			    if ((columnTime / 1000000000L) > 1)
			    	AnalysisLogger.log(table + "(" + columnName.length + ")" +  "." + columnName[i] +  "(" + i + ") processed in " + columnTime/1000000L + "ms");

			}
			
		}
		AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " --> " + Arrays.toString(cnts));
		data.columnDistinctCounts.put(table, cnts);	
		data.scannedTables.incrementAndGet();

		return cnts;
		
	}


    /**
     * Fills cnts through SQLOperations.getCountDistinctColumnMixed for each named column from
     * start onward; start 0 first stores the row count in cnts[0]. failed is returned as passed
     * in.
     */
    private boolean execFullCDQuery(Connection conn, Statement stmt, StringBuilder cntQuery, boolean failed, int start) 
    {
    	int id =1;

    	if (start == 0)
    	{
    		cnts[0] = SQLOperations.getRowCount(stmt, table);
    	}
    	for (int i = start; i < columnName.length; i++)
    	{
    		if (columnName[i] == null || columnName[i].isEmpty())
    	    	{
    	    		continue;
    	    	}

    		cnts[i] = SQLOperations.getCountDistinctColumnMixed(conn, stmt, table, columnName[i]);
    	}
		return failed;
	}

    /**
     * Lists every named column from index 1, separated by data.countDistinct, then closes with the
     * table name; with no named columns only the prefix and table remain.
     */
    private void generateCDQuery(StringBuilder queryCD) 
	{
    	boolean firstColumnAdded = false;
    	
  		if (queryCDBaseLength < queryCD.length())
  			queryCD.delete(queryCDBaseLength, queryCD.length());

    	for (int i = 1; i < columnName.length; i++)
    	{
    		if (columnName[i] == null || columnName[i].isEmpty())
    	    	{
    	    		continue;
    	    	}
      		
    		if (firstColumnAdded)
				queryCD.append(data.countDistinct);
			else
				firstColumnAdded = true;

    		queryCD.append(columnName[i]);
    	}
		queryCD.append(queryCDFrom).append(table).append(data.doubleQuoteForOracle);
	}


	/**
	 * Like generateCDQuery, but the table name ends with the sample clause instead of a closing
	 * quote.
	 */
	private void generateCDSampleQuery(StringBuilder querySample) 
	{
    	boolean firstColumnAdded = false;
    	
  		if (querySampBaseleLength < querySample.length())
  			querySample.delete(querySampBaseleLength, querySample.length());

    	for (int i = 1; i < columnName.length; i++)
    	{
    		if (columnName[i] == null || columnName[i].isEmpty())
    	    	{
    	    		continue;
    	    	}
      		
    		if (firstColumnAdded)
				querySample.append(data.countDistinct);
			else
				firstColumnAdded = true;
			querySample.append(columnName[i]);
    	}
		querySample.append(queryCDFrom).append(table).append(querySampleSample);
		
	}


	/**
	 * Under syncPK, appends one PK per non-empty candidate to the shared data.pk, doubling the
	 * array when PKColumnCount reaches its length, and sets idByBloom on each.
	 */
	private void addPKToData() {
		
		synchronized(data.syncPK)
		{
			for (int i = 0; i < pkColNameList.length; ++i)
			{
				if (pkColNameList[i] == null || pkColNameList[i].isEmpty())
		    	{
		    		continue;
		    	}

				if (data.pk.length <= data.PKColumnCount)	//expand pk[]
					data.pk = java.util.Arrays.copyOfRange(data.pk, 0, data.pk.length * 2);

				data.pk[data.PKColumnCount] = new PK(table, pkColNameList[i], essbaseToAVExportTopValue, data);
				data.pk[data.PKColumnCount++].idByBloom = true;
				
			}
		}
	}


 
	
	/**
	 * "*" counts all rows, "**" counts distinct rows through a subquery, which is why a closing
	 * parenthesis is appended, and any other name counts distinct values of that column.
	 */
	private int getColumnDistinctCount(String columnName, String table, SchemaBrowseData data, long rowCount,Statement stmt)
    {
    	String query;
    	if (columnName.equals("*"))
    	{
    		if (queryRowsBaseLength < queryRows.length())
    			queryRows.delete(queryRowsBaseLength, queryRows.length());
    		queryRows.append(table).append(data.doubleQuoteForOracle);
    		query =  queryRows.toString();
    	}
    	else if (columnName.equals("**"))
    	{
    		if (queryDistinctRowsBaseLength < queryDistinctRows.length())
    			queryDistinctRows.delete(queryDistinctRowsBaseLength, queryDistinctRows.length());
    		queryDistinctRows.append(table).append(data.doubleQuoteForOracle).append(")");
    		query =  queryDistinctRows.toString();
    	}
    	else
    	{
    		if (queryColumnBaseLength < queryColumn.length())
    			queryColumn.delete(queryColumnBaseLength, queryColumn.length());
    		queryColumn.append(columnName).append(queryCDFrom).append(table).append(data.doubleQuoteForOracle);
    		query = queryColumn.toString();
    	}
		
    	int cnt =0;
    	String tmp = "";
    	// The shared statement's timeout is set to JdbcReader.TIME_OUT for this query, and the
    	// value returned here is passed back afterwards for later callers.
    	int stmtTimeOut = SchemaBrowseData.setQueryTimeOut(stmt, JdbcReader.TIME_OUT);
    	try (ResultSet rset = stmt.executeQuery(query))
    	{
    	     rset.next();
    	     cnt= rset.getInt(1);
    	} 
    	catch (SQLException e)
    	{
    		// -1 signals failure; getBestCandidateForPK then records an empty list instead of
    		// starting a second pass.
    		cnt = -1;
    		data.failedCDQueryCount.incrementAndGet();
    	}
		SchemaBrowseData.setQueryTimeOut(stmt, stmtTimeOut);

    	return cnt;
	    
	 
    }


	
}
