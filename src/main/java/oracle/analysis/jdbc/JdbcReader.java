package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class JdbcReader implements ReaderInterface {
	enum JDBCReaderType {
		ORACLE, MYSQL, UNKNOWN
	};

	private static final String[] CDTypes = { "NUMBER", "VARCHAR", "VARCHAR2", "NCHAR", "NVARCHAR2", "CHAR", "DATE",
			"TIMESTAMP", "INT", "FLOAT", "DECIMAL", "BINARY_DOUBLE", "BINARY_FLOAT", "LONG" };
	public static final HashSet<String> hashCDTypes = new HashSet<>(Arrays.asList(CDTypes));

	private static final String VARCHAR = "VARCHAR";
	private static final String VARCHAR2 = "VARCHAR2";
	private static final String NCHAR = "NCHAR";
	private static final String CHAR = "CHAR";
	private static final String DATE = "DATE";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String NUMBER = "NUMBER";
	private static final String XXXXX = "XXXXX";
	private static final String NVARCHAR2 = "NVARCHAR2";
	private static final String QUERY_PREFIX = "select ";
	private static final String QUERY_FROM = " from ";
	private static final String COMMA = ",";

	AnalysisLogger LOGGER = AnalysisLogger.createLogger(JdbcReader.class);

	private JDBCReaderType jdbcReaderType = JDBCReaderType.UNKNOWN;

	static private long DEFAULT_ROW_COUNT = 100_000_000l; // just an approximate number

	public static int TIME_OUT = 300; // sec. time out for query such get distinct count

	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;
	private ReaderRow headerRow;
	private Connection conn = null;
	private ResultSet rs;
	private Statement stmt = null;
	private PreparedStatement prstmt = null;
	private int colCount;
	private long currentRowNum = 0;
	private ReaderRow peekedRow = null;
	private SaxExcelStatistics saxExcelStatistics;
	private SaxExcelAnalysis saxExcelAnalysis;
	private String cleanQuery = "";
	private long rowCount = DEFAULT_ROW_COUNT; // in case we don't manage to get a valid number (in case of a complex
												// query or table)
	private String[] columnName; // need to contain colCount (actually includes blank cell in 0 index!)
	private String[] allColumnName; // above array may be shorten after exclusion of non CD capable columns
	private Schema schema;
	private boolean[] columnNullAble; // need to contain colCount
	private String[] columnType; // need to contain colCount

	public long[] getColumnStatisticsCD() {
		return columnStatisticsCD;
	}

	private ReaderCell.ERCellType colTypes[] = null;
	private String tableName;
	private long[] columnStatisticsCD;
	private HashMap<String, Long> columnStatisticsCDMap;

	public JdbcReader() {
	}

	public JdbcReader(String query, Connection conn) throws Exception {
		String table = "";

		if (conn == null) {
			throw new Exception("ERROR: Connection is null)");
		}
		if ((query == null) || (query.isEmpty())) {
			throw new Exception("ERROR: Empty Query)");
		}

		this.conn = conn;
		try {
			jdbcReaderType = JDBCReaderType.ORACLE; // todo - consolidate it once we add the mysql support

			// query could have syntax of "select * from scott.EMPLOYEE where ENAME='FORD' and
			// SOMETHING=1"
			this.stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// get table/query name
			table = getTableNameFromQuery(query);
			this.tableName = table;
			setRowCount(table);
			this.cleanQuery = getNewQueryAndSetTableColumnNames(table, query);
			setStatisticsForTable(table, conn);

			createHeaderRowAndCellsArrayList();
			this.saxExcelAnalysis = new SaxExcelAnalysis(true, true);
			this.saxExcelStatistics = new SaxExcelStatistics();

			try {
				this.prstmt = conn.prepareStatement(this.cleanQuery, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				this.prstmt.setFetchSize(8192);
				this.rs = this.prstmt.executeQuery();
			} catch (Exception ex) {
				throw ex;
			}

		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			if (colCount <= 0)
				AnalysisLogger.log("Empty query (" + this.cleanQuery
						+ ") result set - maybe an issue with table name " + table);
			else if (this.headerRow == null || this.headerRow.isEmpty())
				AnalysisLogger.log("Empty rsquery (" + this.cleanQuery + ") result set - header was not detected");
			throw new Exception("failed to access table " + table + " with " + query);
		}
	}

	public JdbcReader(String query, Connection conn, PLSQLAVPackage pLSQLResults) throws Exception {
		String table = "";

		if (conn == null) {
			throw new Exception("ERROR: Connection is null)");
		}
		if ((query == null) || (query.isEmpty())) {
			throw new Exception("ERROR: Empty Query)");
		}

		this.conn = conn;
		table = getTableNameFromQuery(query);
		this.tableName = table;
		String user = SQLOperations.getUserFromTableName(table);

		if ((user != null) && (!user.isEmpty())) {
			if (!user.contains("\""))
				user = user.toUpperCase();
			table = table.substring(user.length() + 1); // remove table prefix
			table = user + "." + table;
		} else
			user = SQLOperations.getOwner(conn); // user would be null for complex query

		jdbcReaderType = JDBCReaderType.ORACLE; // todo - consolidate it once we add the mysql support

		long st = System.nanoTime();
		try {
			// query could have syntax of "select * from scott.EMPLOYEE where ENAME='FORD' and
			// SOMETHING=1"
			this.stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			setRowCount(table);
			this.cleanQuery = getNewQueryAndSetTableColumnNames(table, query);
			setStatisticsForTable(table, conn);

			this.cleanQuery = getNewQueryAndSetTableColumnNames(table, query);

			createHeaderRowAndCellsArrayList();
			st = System.nanoTime() - st;

		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			if (colCount <= 0)
				AnalysisLogger.log("Empty query (" + this.cleanQuery
						+ ") result set - maybe an issue with table name " + table);
			else if (this.headerRow == null || this.headerRow.isEmpty())
				AnalysisLogger.log("Empty rsquery (" + this.cleanQuery + ") result set - header was not detected");
			throw new Exception("failed to access table " + table + " with " + query);
		}

		// populating plsql
		if (GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK || GlobalEnv.getUsePLSQL()) {
			populatePLSQLPackage(pLSQLResults, table);
		}
		st = System.nanoTime() - st;

		this.saxExcelAnalysis = new SaxExcelAnalysis(true, true);
		this.saxExcelStatistics = new SaxExcelStatistics();

		try {
			this.stmt.setFetchSize(8192);
			this.rs = this.stmt.executeQuery(this.cleanQuery);
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			throw new Exception("failed to access table " + table + " with " + query);
		}
		AnalysisLogger.logDebug("debug-jdbcreader:generate+executeQuery: " + this.cleanQuery
				+ " -- time to execute [ms] " + (System.nanoTime() - st) / 1000000); // just for time estimation

	}

	public void populatePLSQLPackage(PLSQLAVPackage pLSQLResults, String table) throws SQLException {
		if (GlobalEnv.usePLSQL4O2M) {
			try {
				DatabaseMetaData dbMetaData = this.conn.getMetaData();
				int majorVersion = dbMetaData.getDatabaseMajorVersion();
				int minorVersion = dbMetaData.getDatabaseMinorVersion();
				if ((majorVersion < 12) || ((majorVersion == 12) && (minorVersion < 2))) {
					AnalysisLogger.log("populatePLSQLPackage: Oracle Version too old (" + majorVersion + "."
							+ minorVersion + ") - aborting o2m plsql");
					GlobalEnv.avoidPLSQLPackage();
					return;
				}
			} catch (Exception e) {
				AnalysisLogger.log("populatePLSQLPackage: Cant read Oracle Server Version - aborting o2m plsql");
				GlobalEnv.avoidPLSQLPackage();
				return;
			}

			ArrayList<String[]> res = null;
			try {
				res = pLSQLResults.calculateRelationships(this.conn, table, pLSQLResults.getProjectName(),
						this.schema);
			} catch (SQLException e) {
				throw e; // server likely crashed - better stop the run
			} catch (Exception e) {
				AnalysisLogger.log("PLSQLPackage " + e.getMessage());
			}

			if (res != null) {
				if (GlobalEnv.usePLSQL4O2MDEBUG) {
					AnalysisLogger.log("populatePLSQLPackage:Result");
					for (String[] row : res) {
						AnalysisLogger.log(row[0] + " " + row[1] + " " + row[2]);
					}
				}
				if (res.size() == 0) {
					AnalysisLogger.log(
							"populatePLSQLPackage:pLSQLResults.calculateRelationships:empty results for table:" + table);
				}

				pLSQLResults.fillClassValues(res, this.columnName, this.columnStatisticsCD);
			} else
				AnalysisLogger
						.log("failed executing PLSQLPackageInstaller.calculateRelationships (no results - null)");
		}
	}

	private void setStatisticsForTable(String table, Connection conn) {
		String schemaName = SQLOperations.getUserFromTableName(table);
		this.columnStatisticsCD = SQLOperations.getTableColumnDistinctCounts(conn, schemaName, table, this.columnName,
				this.rowCount);
		this.columnStatisticsCDMap = new HashMap<String, Long>();
		for (int id = 1; id < this.columnName.length; id++) {
			String name = this.columnName[id];
			if (name != null)
				this.columnStatisticsCDMap.put(name, this.columnStatisticsCD[id]);
		}
	}

	private void setRowCount(String table) throws SQLException {
		this.rowCount = SQLOperations.getRowCount(this.conn, table);
	}

	/**
	 * create a header row from the column names
	 */
	private void createHeaderRowAndCellsArrayList() {
		ArrayList<ReaderCell> cells = new ArrayList<ReaderCell>(this.colCount);
		this.colTypes = new ReaderCell.ERCellType[this.colCount + 1]; // 0 base is not used for jdbc
		for (int i = 1; i <= this.colCount; i++) {
			String val = this.columnName[i];
			ReaderCell cell = new ReaderCell(null, val, i, false);
			cell.type = ReaderCell.ERCellType.STRING;
			String tmp = this.columnType[i];
			this.colTypes[i] = getERCellType(tmp);
			cells.add(cell);
		}

		this.headerRow = new ReaderRow(cells, 0);
	}

	private String getTableNameFromQuery(String query) {
		String retval = query.substring(query.indexOf(QUERY_FROM) + QUERY_FROM.length()).trim();
		return retval;
	}

	/**
	 * reads the column names and types of the query and generates a detailed
	 * query with column names instead of *
	 * 
	 * @param table
	 * @param baseQuery
	 * @return the detailed query, or null if no usable column was found
	 * @throws SQLException
	 */
	public String getNewQueryAndSetTableColumnNames(String table, String baseQuery) throws SQLException {
		String query;
		String cQuery = null;
		if (baseQuery.startsWith("select * from ") || allColumnName == null) {
			// keep the column list of the previous pass
			allColumnName = columnName;
		}
		columnName = null;
		columnType = null;
		columnNullAble = null;
		long st = 0;
		this.colCount = 0;

		// test the query and find the table/columns updated
		String tableSampled = createSampledQueryIfNeeded("");

		query = baseQuery + " where 1=? "; // bound to 0 below, so only the metadata is fetched
		int activeCId = 1;
		st = System.nanoTime();
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setInt(1, 0);
			try (ResultSet rs = stmt.executeQuery()) {
				this.executeQueryExecutionTime += System.nanoTime() - st;
				int columnCount = 0;

				ResultSetMetaData md = rs.getMetaData();
				columnCount = md.getColumnCount();

				// first entry is at '1', reserve 0 for blank
				columnName = new String[columnCount + 1];
				columnType = new String[columnCount + 1];
				columnNullAble = new boolean[columnCount + 1];
				long[] newColumnStatisticsCD = new long[columnCount + 1];
				for (int i = 1; i <= columnCount; i++) {
					String colName = SQLOperations.addDoubleQuoteForOracle(md.getColumnName(i));
					String colType = md.getColumnTypeName(i);
					int nullAble = md.isNullable(i);
					long cd = -1;
					if ((colName != null) && (columnStatisticsCDMap != null)) {
						Long cdObj = columnStatisticsCDMap.get(colName);
						if (cdObj != null)
							cd = cdObj;
					}
					if (!hashCDTypes.contains(colType) || (columnStatisticsCD != null && cd <= 0)) {
						AnalysisLogger.log("JdbcReader: column " + colName + " removed from " + table);
						continue; // skip column if it is non CD capable or has no statistics
					} else {
						columnName[activeCId] = colName;
						columnType[activeCId] = colType;
						newColumnStatisticsCD[activeCId] = cd;
						columnNullAble[activeCId++] = nullAble == ResultSetMetaData.columnNoNulls;
					}
				}
				if (columnStatisticsCD != null)
					columnStatisticsCD = newColumnStatisticsCD;
				this.colCount = activeCId - 1; // activeCId is +1 than we need
				if (activeCId == 1)
					return cQuery; // no CD capable columns
				cQuery = generateDetailedQuery(columnName, table) + tableSampled;

			}
		} catch (SQLException e) {
			AnalysisLogger.log("SQLException: " + table + " is " + e.getMessage());
			throw e;
		} catch (Exception e) {
			AnalysisLogger.log("Exception: " + table + " is " + e.getMessage());
		}

		return cQuery;
	}

	public String generateDetailedQuery(String[] colNames, String table) {
		// check if the table has a schema (owner) value. set it to current user
		// if none
		String user = SQLOperations.getUserFromTableName(table);
		if ((user != null) && (!user.isEmpty())) {
			table = table.substring(user.length() + 1); // remove table prefix
		} else
			user = SQLOperations.getOwner(this.conn); // user would be null for complex query

		// generated query should have " around columns and table
		// builds query
		StringBuilder query = new StringBuilder(QUERY_PREFIX);
		int written = 0;
		for (String col : colNames) {
			if (col == null || col.isEmpty())
				continue;

			if (written == 0) {
				query.append(SQLOperations.addDoubleQuoteForOracle(col));
				written++;
			} else
				query.append(COMMA).append(SQLOperations.addDoubleQuoteForOracle(col));
		}
		query.append(QUERY_FROM).append(SQLOperations.addDoubleQuoteForOracle(user) + "."
				+ SQLOperations.addDoubleQuoteForOracle(table));

		return query.toString();
	}

	private String createSampledQueryIfNeeded(String table) {
		// calculate sampleSize compared to rowCount
		int sampleSize = GlobalEnv.getInteger("sampleSize");
		String sampleType = GlobalEnv.getString("sampleType");
		int sampleSeed = getSeed();
		double samplePercent = ((double) sampleSize * 100) / rowCount + 0.01; // give some margin
		String tableSampled = table;

		// assume we don't want all records (at least make sure sample has 2x how we
		// want)
		if (rowCount > sampleSize * 2) {
			if (jdbcReaderType == JDBCReaderType.ORACLE) {
				// sampling options: row, block, transaction, system
				if (sampleType == null || sampleType.isEmpty()) {
					// block sampling below 10 percent
					tableSampled = SQLOperations.addDoubleQuoteForOracle(table) + " sample"
							+ ((samplePercent < 10) ? " block" : "") + "(" + samplePercent + ",1" + ")";
				} else
					tableSampled = SQLOperations.addDoubleQuoteForOracle(table) + " " + sampleType + "("
							+ samplePercent + ",1" + ")";

				tableSampled += " SEED(" + sampleSeed + ")";
			} else if (jdbcReaderType == JDBCReaderType.MYSQL) {
				// mysql uses rand() in the where clause
				tableSampled = table + " WHERE RAND() < " + samplePercent / 100;
			}
		}
		return tableSampled;
	}

	private static Boolean isJUnitRunning = null;

	/**
	 * get seed for sampling: a random one when no positive sampleSeed is
	 * configured, a fixed one when running under junit, otherwise the configured
	 * one
	 * 
	 * @return
	 */
	private int getSeed() {
		int res = -1;
		if (isJUnitRunning == null) {
			isJUnitRunning = true;
			try {
				Class.forName("org.junit.Test");
			} catch (Exception e) {
				isJUnitRunning = false;
			}
		}
		res = GlobalEnv.getInteger("sampleSeed");
		if (res <= 0) {
			res = (int) (Math.random() * 0x7FFFFFFF);
			// use default when running junit testing
		} else if (isJUnitRunning)
			return 139918438;
		return res;
	}

	/**
	 * helper function to convert database column types to those used by the
	 * Excel Reader This is so that equality works when we attempt to use the same
	 * calculations for both JDBC and Excel readers
	 * 
	 * @param columnType
	 * @return
	 */
	private ReaderCell.ERCellType getERCellType(String columnType) {
		if ((columnType.equals(VARCHAR)) || (columnType.equals(VARCHAR2)) || (columnType.equals(NCHAR))
				|| (columnType.equals(NVARCHAR2)) || (columnType.equals(CHAR)) || (columnType.equals(DATE))
				|| (columnType.equals(TIMESTAMP))) {
			return ReaderCell.ERCellType.STRING;
		} else if (columnType.equals(NUMBER))
			return ReaderCell.ERCellType.NUMERIC;
		else if (columnType.equals(XXXXX))
			return ReaderCell.ERCellType.BOOLEAN;
		else {
			return ReaderCell.ERCellType.STRING;
		}
	}

	/**
	 * unused - always return empty for JDBC
	 */
	@Override
	public String getSheetName() {
		return "";
	}

	/**
	 * @return ReaderRow
	 */
	@Override
	public ReaderRow getNextRow() {
		if (peekedRow != null) {
			ReaderRow newRow = peekedRow;
			peekedRow = null;
			return newRow;
		}

		this.currentRowNum++;

		// the first row is the header row
		if (this.currentRowNum == 1) {
			return this.headerRow;
		}

		try {
			if (this.rs.next()) {
				return this.generateRow(this.currentRowNum);
			}
		} catch (SQLRecoverableException e) {
			AnalysisLogger.log("SQLRecoverableException while reading row " + this.currentRowNum + ", error:"
					+ e.getMessage());
			try {
				AnalysisLogger.log("Connection:" + rs.getStatement().getConnection().isClosed() + ",Statment:"
						+ rs.getStatement().isClosed() + ",ResultSet:" + rs.isClosed());
			} catch (SQLException e1) {
			}
			AnalysisLogger.logError(e.getMessage());
			throw new RuntimeException(e);
		} catch (SQLException e) {
			AnalysisLogger.log(
					"SQLException while reading row " + this.currentRowNum + ", error:" + e.getMessage());
			try {
				AnalysisLogger.log("Connection:" + rs.getStatement().getConnection().isClosed() + ",Statment:"
						+ rs.getStatement().isClosed() + ",ResultSet:" + rs.isClosed());
			} catch (SQLException e1) {
			}
			AnalysisLogger.logError(e.getMessage());
			throw new RuntimeException(e);
		}
		return null;
	}

	private ReaderRow generateRow(long rnum) throws SQLException {
		ArrayList<ReaderCell> cells = new ArrayList<ReaderCell>(this.colCount + 1);
		ReaderRow row;
		for (int i = 1; i < this.colCount + 1; i++) {
			ReaderCell cell = new ReaderCell(this.rs.getString(i), i, false);
			cell.type = this.colTypes[i];
			cells.add(cell);
		};

		row = new ReaderRow(cells, rnum);
		return row;
	}

	@Override
	public long getLastRowNumber() {
		return this.currentRowNum;
	}

	@Override
	public void finish() throws Exception {
		try {
			// prevent resources leak
			if (this.rs != null && !this.rs.isClosed())
				this.rs.close();

			if (this.stmt != null && !this.stmt.isClosed())
				this.stmt.close();

			if (this.prstmt != null && !this.prstmt.isClosed())
				this.prstmt.close();

		} catch (SQLException e) {
			this.LOGGER.error(e.getMessage());
		}

		this.rs = null;
		this.stmt = null;
		this.conn = null;
	}

	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	@Override
	public ReaderRow peekNextRow() {
		if (this.peekedRow == null)
			this.peekedRow = this.getNextRow();

		return this.peekedRow;
	}

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	public SaxExcelStatistics getStatistics() {
		return this.saxExcelStatistics;
	}

	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return this.saxExcelAnalysis;
	}

	public ReaderRow getHeaderRow() {
		if (this.saxExcelAnalysis != null) {
			if (this.saxExcelAnalysis.getHeaderRow() == null)
				this.saxExcelAnalysis.setHeaderRow(this.headerRow);
			return this.saxExcelAnalysis.getHeaderRow();
		} else
			return null;
	}

	public long getLastValidRowNumber() {
		if (this.saxExcelAnalysis != null)
			return this.saxExcelAnalysis.getLastValidRowNumber();
		else
			return -1;
	}

	public int getColCount() {
		return colCount;
	}

	public String[] getColumnName() {
		return columnName;
	}

	public boolean[] getColumnNullAble() {
		return columnNullAble;
	}

	public String[] getColumnType() {
		return columnType;
	}

	@Override
	public boolean getAvoidAmbiguousDates() {
		return false;
	}

	@Override
	public void setAvoidAmbiguousDates(boolean val) {
	}

	public String getQuery() {
		return cleanQuery;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}

	@Override
	public long[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public long[] getRowCellLastStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return null;
	}

	@Override
	public void setReadMetadataOnly(boolean b) {
	}

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return null;
	}

	@Override
	public void setDebug(boolean b) {
	}

	@Override
	public boolean getNextSheet() {
		return false; // unsupported - only one page
	}

	@Override
	public long getNumberOfRowsInCurrentSheet() {
		return rowCount;
	}

	@Override
	public int getNumMergedRegions() {
		return 0;
	}

	@Override
	public long getExecuteQueryExecutionTime() {
		return executeQueryExecutionTime;
	}

	@Override
	public long getTotalExecutionTime() {
		return this.totalExecutionTime;
	}

	/**
	 * unused - always return null for JDBC
	 */
	@Override
	public String getPath() {
		return null;
	}

	@Override
	public ReaderType getReaderType() {
		return ReaderType.READER_JDBC;
	}

	/**
	 * unused - always return null for JDBC
	 */
	@Override
	public String getSpecificSheet() {
		return null;
	}

	/**
	 * unused - sheets are only relevant for excel
	 */
	@Override
	public void setSpecificSheet(String sheet) {
	}

	@Override
	public long getRowCount() {
		return (int) rowCount;
	}

	public Connection getConnection() {
		return this.conn;
	}

	public long getRealUniqCount(String columnName) {

		long countDistinct = getUniqCount(columnName);

		return countDistinct;
	}

	private long getUniqCount(String columnName) {
		long countDistinct = -1;
		{
			String colName = columnName; // column name is already quoted if needed
			if ((colName != null) && (columnStatisticsCDMap != null)) {
				Long cdObj = columnStatisticsCDMap.get(colName);
				if (cdObj != null)
					countDistinct = cdObj;
			}
			if (countDistinct > 0)
				return countDistinct;
		}

		String query = "select COUNT(distinct(" + SQLOperations.addDoubleQuoteForOracle(columnName) + ")) from "
				+ SQLOperations.addDoubleQuoteForOracle(tableName); // tableName qualified - no call method for that

		// for large tables, we ask for a sample of about 1M rows
		double sample = 1;
		if (rowCount > 5_000_000) {
			sample = 1e6 / rowCount + 0.0001; // fraction of the rows to read, plus some margin for edge cases
			// fixed seed so the sample can be reproduced
			query += " sample block " + (sample * 100) + " SEED(139918438)";
		}

		int stmtQueryTimout = 0;
		try {
			stmtQueryTimout = this.stmt.getQueryTimeout();
			this.stmt.setQueryTimeout(TIME_OUT);
		} catch (SQLException e) {
		}
		try (Statement cdStmt = this.conn.createStatement()) {
			cdStmt.setQueryTimeout(TIME_OUT);
			ResultSet rs = cdStmt.executeQuery(query);
			if (rs.next())
				countDistinct = (long) (rs.getLong(1) / sample); // fix the sample ratio
			rs.close();
		} catch (Exception e) {
			AnalysisLogger.log("column distinct count query on table " + this.tableName + " takes more than " + TIME_OUT
					+ ", OR other problem. query aborted (" + e.getMessage() + ")");
		} finally {
			try {
				this.stmt.setQueryTimeout(stmtQueryTimout);
			} catch (SQLException e) {
			}
		}
		return countDistinct;
	}

	private int getColumnId(String colName) {
		int id = -1;
		for (int i = 0; i < this.columnName.length; i++) {
			if (colName.equalsIgnoreCase(this.columnName[i])) {
				id = i;
				break;
			}
		}

		return id;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String[] getAllColumnName() {
		return this.allColumnName;
	}

}
