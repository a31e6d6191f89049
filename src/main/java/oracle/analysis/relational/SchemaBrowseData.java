/*
 * Holds the shared state of one schema analysis run. This includes connection settings, a pool of
 * connection/statement pairs, and per-table caches keyed by table name for column names, types,
 * nullability, distinct counts and row counts. It also holds the PK and FK arrays that findpKId
 * and findFKId search. initConnection must run first so that conn and the pool exist. Worker
 * threads then borrow a pair with getExclusiveRollingConnection, use its statement, and give it
 * back with returnExclusiveConnection. getTableColumnNames fills the column caches once per table,
 * and the other getters read them. Column arrays built by the metadata probe leave slot 0 empty,
 * so loops over names start at index 1.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.analysis.jdbc.JdbcReader;
import oracle.jdbc.OracleDriver;
import oracle.schema.analysis.core.MostCommonSubStr;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.Profiling;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.WordDistance;

/**
 * Nearly all fields are public and are read or written directly by callers, so the caches and
 * counters act as shared state between threads.
 */
public class SchemaBrowseData {

	/**
	 * Table-name prefix that isEssbaseToAVExportTable requires before it checks the column layout.
	 */
	private static final String EssbaseToAVExportPrefix = "AV_ESSBASE_";
	public String jdbcUrl;
	public String userid;
	public String password;
	public String schema;
	/**
	 * Each entry pairs a connection with its own statement. A pair leaves the queue while it is
	 * borrowed, so one statement is used by one thread at a time.
	 */
	private ConcurrentLinkedQueue<Pair<Connection, Statement>> connectionPool = new ConcurrentLinkedQueue<Pair<Connection, Statement>>();
	public Integer connSync = new Integer(0);
	public Integer cubeToDotSync = new Integer(0);
	public Long maxDimsRowCount = new Long(0);
	public ConcurrentHashMap<String, Long> rowCounts = new ConcurrentHashMap<String, Long>();
	/**
	 * Per-table distinct counts, aligned by index with the column-name arrays. getCD returns the
	 * last entry when asked for "*".
	 */
	public ConcurrentHashMap<String, long[]> columnDistinctCounts = new ConcurrentHashMap<String, long[]>();
	public ConcurrentHashMap<String, String[]> columnNames = new ConcurrentHashMap<String, String[]>();
	public ConcurrentHashMap<String, String[]> columnTypes = new ConcurrentHashMap<String, String[]>();
	public ConcurrentHashMap<String, boolean[]> columnNullAbles = new ConcurrentHashMap<String, boolean[]>();
	/**
	 * Per-table select text built by generateDetailedQuery from the kept columns, or the reader's
	 * query for fact tables.
	 */
	public ConcurrentHashMap<String, String> cleanQuery = new ConcurrentHashMap<String, String>();
	public ConcurrentHashMap<String, String> analyzedDimTableList = new ConcurrentHashMap<String, String>();
	/**
	 * In the probe path the value is the length of the name array (kept columns + 1); in the
	 * fact-table path it is the reader's column count.
	 */
	public Map<String, Integer> tableList = new HashMap<String, Integer>();
	public ConcurrentLinkedQueue<String> tableQueue = new ConcurrentLinkedQueue<String>();
	public String doubleQuoteForOracle = ""; // set to "\"" for Oracle
	/**
	 * Built here with the empty quote, so setOracleDB must rebuild it after switching to quoted
	 * identifiers.
	 */
	public String countDistinct = doubleQuoteForOracle + ")),count(distinct("
			+ doubleQuoteForOracle;
	public boolean supportOAV;
	public long totalTimeForAnalysis;
	public ArrayList<String> skipNames;
	public ArrayList<String> factTableName;
	public ArrayList<String> tableNameList;
	public long startTimens;
	public AtomicInteger scannedTables = new AtomicInteger(0);
	public AtomicInteger columnLoaded = new AtomicInteger(0);

	public AtomicInteger factAnalyzed = new AtomicInteger(0);
	public AtomicInteger dimAnalyzed = new AtomicInteger(0);

	private AtomicInteger rolling = new AtomicInteger(0);

	public AtomicInteger pkIndex = new AtomicInteger(0);
	public AtomicInteger failedCDQueryCount = new AtomicInteger(0);
	public AtomicInteger failedDQueryCount = new AtomicInteger(0);
	public long minimalCd;
	public String[] joins;

	/**
	 * Every sub-pool size defaults to the smaller of MaxThreadPoolSize and its own cap (16, 16, 6
	 * and 4), unless a property overrides it.
	 */
	static int MaxThreadPoolSize = PropEnv.getPropEnv(
			"SchemaBrowseMaxThreadPoolSize", 1);
	static int CollectPKThreadPoolSize = PropEnv
			.getPropEnv("SchemaBrowseCollectPKThreadPoolSize", Integer.min(
					MaxThreadPoolSize, 16));
	static int BloomLoadPKThreadPoolSize = PropEnv
			.getPropEnv("SchemaBrowseBloomLoadPKThreadPoolSize", Integer.min(
					MaxThreadPoolSize, 16));
	public static int DimAnalysisThreadPoolSize = PropEnv
			.getPropEnv("SchemaBrowseDimAnalysisThreadPoolSize", Integer.min(
					MaxThreadPoolSize, 6));
	public static int FactAnalysisThreadPoolSize = PropEnv
			.getPropEnv("SchemaBrowseFactAnalysisThreadPoolSize", Integer.min(
					MaxThreadPoolSize, 4));

	// primary key and foreign key accessed by ids
	public PK pk[] = null;
	/**
	 * Both arrays start at the constructor's INIT_SIZE. findpKId searches only the first
	 * PKColumnCount slots, while the other scans walk the whole array and skip nulls.
	 */
	public FK fk[] = null;
	public int PKColumnCount;
	public int FKColumnCount;
	public String fKprefix, fKpostfix, pKpostfix, pKprefix;

	public Integer syncFK = 0;
	public BloomFilter bf;
	public Integer syncPK = 0;

	public boolean analyzeSnowFlake = PropEnv.getPropEnv(
			"SchemaBrowseAnalyzeSnowFlake", false);
	/**
	 * With the default true, isSingleConnection returns true for every connection, and new pool
	 * entries reuse conn instead of opening new sessions.
	 */
	public static boolean singleConnection = PropEnv.getPropEnv(
			"SchemaBrowseSingleConnection", true);
	public Connection conn;

	private double accuracy = 0.95;
	private double pKAccuracy = 0.95;
	public ArrayList<String> constrainsList;
	public HashMap<String, String> tablePrimaryKey;
	public String NLS_DATE_FORMAT = "";
	/**
	 * Read from the global environment and only logged in this class.
	 */
	int sampleSize = GlobalEnv.getInteger("sampleSize");
	private boolean emptyDimList;

	public static boolean avoidMemoryTrash = PropEnv.getPropEnv(
			"SchemaBrowseAvoidMemoryTrash", true);
	public static boolean minimizeLogs = PropEnv.getPropEnv(
			"SchemaBrowseMinimizeLogs", true);

	public Profiling timings = new Profiling();

	private float factDimRatio;

	int dimAlwaysAllowedRows;
	/**
	 * Threshold and target row count for the block sampling in createSampledStringIfNeeded.
	 */
	int SAMPLE_SIZE = 100000; // rows to sample from large tables
	public HashMap<String, Integer>[] factColumnsValues;
	public String[] dimTable;
	public Schema dimAndColumnFilterSchema;
	public boolean useNewFilter;
	public ArrayList<String> excludedDimTableList = new ArrayList<String>();
	private String projectName;
	/**
	 * Becomes true the first time the driver's default connection fails. After that, every new
	 * pool connection comes from DriverManager.
	 */
	private Boolean noDefaultConnection = false;
	private OracleDriver ora = new OracleDriver();
	/**
	 * Supplies metadata and the query for fact tables. It must be set before getTableColumnNames
	 * meets a table listed in factTableName.
	 */
	private JdbcReader readerInterface = null;
	private boolean firstTimePrint = true;
	/**
	 * generateDetailedQuery and generateDetailedQueryToColonmList share these constants, so they
	 * stay exact inverses only while both use the same values.
	 */
	private static final String queryPrefix = "select ";
	private static final String queryFrom = " from ";
	private static final String comma = ",";
	final static String dateString = "DATE";

	/**
	 * INIT_SIZE sets the starting length of the pk and fk arrays. A missing userid falls back to
	 * the schema name. Unquoted user and schema names are uppercased, so "sales" becomes "SALES",
	 * while a name containing a double quote is kept as given.
	 */
	public SchemaBrowseData(String jdbcUrl, String userid, String password,
			String schema, String projectName, int INIT_SIZE) {
		this.jdbcUrl = jdbcUrl;
		this.projectName = projectName;

		// Switches to double-quoted identifiers before any query text is built.
		if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:oracle:"))
			setOracleDB();

		this.userid = userid;
		if (userid == null || userid.isEmpty())
			this.userid = schema;
		if (this.userid != null && !this.userid.contains("\""))
			this.userid = this.userid.toUpperCase();

		this.password = password;

		this.schema = schema;
		if (this.schema != null && !this.schema.contains("\""))
			this.schema = this.schema.toUpperCase();

		pk = new PK[INIT_SIZE];
		fk = new FK[INIT_SIZE];
		tableNameList = new ArrayList<String>();

		if (avoidMemoryTrash && !minimizeLogs)
			AnalysisLogger
					.log("MinimizeLogs should be set for avoidMemoryTrash to get the best result");

		AnalysisLogger
				.log("            sampleSize=                " + sampleSize);
		AnalysisLogger.log("SchemaBrowseAnalyzeSnowFlake=          "
				+ analyzeSnowFlake);
		AnalysisLogger.log("SchemaBrowseMaxThreadPoolSize=         "
				+ MaxThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseCollectPKThreadPoolSize=   "
				+ CollectPKThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseBloomLoadPKThreadPoolSize= "
				+ BloomLoadPKThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseDimAnalysisThreadPoolSize= "
				+ DimAnalysisThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseFactAnalysisThreadPoolSize="
				+ FactAnalysisThreadPoolSize);
		AnalysisLogger.log("SchemaBrowseAvoidMemoryTrash=          "
				+ avoidMemoryTrash);
		AnalysisLogger.log("SchemaBrowseSingleConnection=          "
				+ singleConnection);
		
		// Sets the login timeout to 60 seconds for every DriverManager connection in the process,
		// not just this object's.
		DriverManager.setLoginTimeout(60 * 1);

	}

	public void setReaderInterface(JdbcReader readerInterface) {
		this.readerInterface = readerInterface;
	}

	public double getAccuracy() {
		return accuracy;
	}

	/**
	 * The value is logged as a percentage, so 0.95 logs as 95.0%.
	 */
	public void setAccuracy(double accuracy) {
		AnalysisLogger.log("SchemaBrowseAccuracy=                  "
				+ accuracy * 100 + "%");
		this.accuracy = accuracy;
	}

	// for oracle we need to add "\"" before and after string of table and
	// column names
	public void setOracleDB() {
		// Rebuilds countDistinct because its field initializer ran while the quote was still
		// empty.
		doubleQuoteForOracle = "\"";
		countDistinct = doubleQuoteForOracle + ")),count(distinct("
				+ doubleQuoteForOracle;
	}

	/**
	 * The first connection is created synchronously so that conn exists before anything reads it.
	 * An empty schema then falls back to the connection's user name. Failures here are only
	 * logged, and the background pool fill still starts.
	 */
	public void initConnection() throws SQLException {

		try {
			generateAndAddConnectionToPool();
			if (schema == null || schema.isEmpty()) {
				schema = (conn.getMetaData().getUserName());
			}

		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
		}

		generateAndAddAll2ConnectionPool();

	}

	private void generateAndAddAll2ConnectionPool() {
		// Starts MaxThreadPoolSize + 4 GenerateConnection threads and does not wait for them.
		for (int i = 0; i < MaxThreadPoolSize + 4; i++) {
			GenerateConnection gn = new GenerateConnection(this);
			gn.start();
		}
	}

	/**
	 * connValid is taken before any new connection is made. First it tries the driver's default
	 * connection, unless that has failed before. Without one, it opens a new session from conn's
	 * URL when conn is open and not single, or it logs in with jdbcUrl/userid/password when conn
	 * is not usable. When conn is open and single, it reuses conn, so the pool holds several
	 * statements on one connection.
	 */
	public void generateAndAddConnectionToPool() throws Exception {
		boolean connValid = conn != null && !conn.isClosed();
		Connection lConn = conn;
		Statement stmt = null;
		if (!noDefaultConnection) {
			try {
				lConn = ora.defaultConnection();
			} catch (Exception e) {
				synchronized (noDefaultConnection) {
					noDefaultConnection = true;
				}
			}

			// Logs the connection mode once. In the default-connection path the flag is only set
			// here, so later calls skip the log.
			if (firstTimePrint) {
				if (noDefaultConnection) {
					AnalysisLogger.log("Using "
							+ ((isSingleConnection(conn)) ? "Single Connection"
									: "multi JDBC Connections"));
				} else {
					AnalysisLogger.log("Using Default Connections (OJVM)");
				}

				firstTimePrint = false;
			}
		}

		if (noDefaultConnection) {
			if (connValid && !isSingleConnection(conn))
				lConn = DriverManager.getConnection(conn.getMetaData().getURL());
			else if (!connValid)
				lConn = DriverManager.getConnection(jdbcUrl, userid, password);
		}

		try {

			stmt = lConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(8000);// Exclusive statement for each connection

			Pair<Connection, Statement> p = new Pair<Connection, Statement>(
					lConn, stmt);
			connectionPool.add(p);
			// The first connection successfully pooled becomes conn when conn was not yet usable.
			if (!connValid && lConn != null)
				conn = lConn;
		} catch (Exception e) {

			// If creating the statement fails, conn is still moved to a newly opened connection so
			// later calls can use it.
			if (conn != lConn && lConn != null && !lConn.isClosed())
				conn = lConn;
		}
	}

	public boolean isSingleConnection() {
		return isSingleConnection(conn);
	}

	/**
	 * The property short-circuits to true. Otherwise only thin URLs whose text does not continue
	 * with "@" count as multi-connection. For example, "jdbc:oracle:thin:@//h:1521/s" is single,
	 * and "jdbc:oracle:thin:u/p@h:1521:s" is not. An unreadable URL stays "" and counts as single.
	 */
	public static boolean isSingleConnection(Connection conn) {
		if (singleConnection)
			return true;

		String url = "";
		try {
			url = conn.getMetaData().getURL();
		} catch (SQLException e) {
			AnalysisLogger.log("Cant get url: " + e.getMessage());
		}

		boolean res = url.startsWith("jdbc:oracle:thin:")
				&& !url.startsWith("jdbc:oracle:thin:@");
		return !res;
	}

	/**
	 * Null or empty entries are skipped, so the empty slot 0 of a names array drops out. For
	 * example, {null,"A","B"} with table "T" gives "select A,B from T".
	 */
	public static String generateDetailedQuery(String cols[], String table) {
		StringBuilder query = new StringBuilder(queryPrefix);
		int i = 0;
		for (String col : cols)
			if (col != null && !col.isEmpty())
				if (i == 0) {
					query.append(col);
					i++;
				} else
					query.append(comma).append(col);
		query.append(queryFrom).append(table);
		return query.toString();
	}

	/**
	 * Reverses generateDetailedQuery. It returns null unless the text starts with "select " and
	 * ends with " from " plus the table, so "select A,B from T" with "T" gives {"A","B"}.
	 */
	public static String[] generateDetailedQueryToColonmList(String query,
			String table) {

		String res[] = null;
		String queryPostFix = queryFrom + table;
		if (query != null && query.startsWith(queryPrefix)
				&& query.endsWith(queryPostFix)) {
			String csvStr = query.substring(queryPrefix.length(),
					query.length() - queryPostFix.length());
			res = csvStr.split(comma);
		}

		return res;
	}

	/**
	 * Polls the pool for up to 30 seconds, sleeping 100 ms between empty polls and dropping closed
	 * entries. After the first second, an empty pool triggers creation of a connection. A
	 * SQLException with code 17002 or any other exception from that call ends the wait. The result
	 * is null on failure, so callers must check it.
	 */
	public Pair<Connection, Statement> getExclusiveRollingConnection() {

		Pair<Connection, Statement> p = null;
		long st = System.currentTimeMillis();
		while (p == null && System.currentTimeMillis() - st < 30 * 1000) {
			p = connectionPool.poll();
			try {
				if (p == null || p.getKey() == null
						|| p.getKey().isClosed()) {
					if (p != null)
						AnalysisLogger.log("Removing connection("
								+ p.getKey() + ") - pool size "
								+ connectionPool.size());
					p = null;
				}
			} catch (Exception e) {
				p = null;
			}
			// The one-second delay gives the background connection threads time to fill the pool
			// before this thread opens a connection itself.
			if (p == null
					&& System.currentTimeMillis() - st > 1000
					&& connectionPool.isEmpty()) {
				try {
					generateAndAddConnectionToPool();
				} catch (SQLException e) {
					AnalysisLogger.log(e.getMessage());
					if (e.getErrorCode() == 17002)
						break;
				} catch (Exception e) {
					AnalysisLogger.log(e.getMessage());
					break;
				}
			}

			if (p == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AnalysisLogger.logError(e.getMessage());
				}
			}
		}

		if (p == null)
			AnalysisLogger.log("cant get connection from pool");
		else {
			try {
				if (p.getKey() != null && !p.getKey().isClosed()) {
					// A pair whose statement is missing or closed gets a fresh forward-only,
					// read-only statement on the same connection.
					if (p.getValue() == null || p.getValue().isClosed()) {
						AnalysisLogger
								.log("closed or missing statment in pool entry");
						Connection lConn = p.getKey();
						Statement stmt = p
								.getKey()
								.createStatement(
										ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_READ_ONLY);
						stmt.setFetchSize(8000);// Exclusive statement for each
												// connection
						p = new Pair<Connection, Statement>(lConn, stmt);
					}
				} else {
					AnalysisLogger
							.log("closed or missing connection in pool entry");
				}
			} catch (Exception e) {
				AnalysisLogger.log("issue in pool entry");
			}
		}

		return p;
	}

	/**
	 * Only a pair whose connection and statement are both open and which is not already queued
	 * goes back into the pool. Any other pair is dropped, and the borrow path later makes a
	 * replacement.
	 */
	public void returnExclusiveConnection(Pair<Connection, Statement> p) {
		try {
			if (p != null && p.getKey() != null && p.getValue() != null
					&& !p.getKey().isClosed() && !p.getValue().isClosed()
					&& !connectionPool.contains(p))
				connectionPool.add(p);
			else
				AnalysisLogger.log("issue in returned pool entry");
		} catch (SQLException e) {
		}
	}

	/**
	 * Both getters return null until getTableColumnNames has loaded the table.
	 */
	public String[] getTableColumnTypes(String table) {
		return columnTypes.get(table);
	}

	public boolean[] getTableColumnNullAbles(String table) {
		return columnNullAbles.get(table);
	}

	/**
	 * Uses the cache when it can; otherwise it borrows a pooled statement for the load. It returns
	 * null for an empty name or when no connection is available. Load errors are swallowed and
	 * give null. The two-argument overload stores entries under the name without a user prefix.
	 */
	public String[] getTableColumnNames(String table) {
		String cQuery = null;

		String columnName[] = null;
		if (table == null || table.isEmpty())
			return null;
		synchronized (columnNames) {
			columnName = columnNames.get(table);
		}
		if (columnName == null) {
			Pair<Connection, Statement> p = getExclusiveRollingConnection();
			if (p == null)
				return null;
			Statement stmt = p.getValue();
			try {
				columnName = getTableColumnNames(table, stmt);
			} catch (Exception e) {
				e.getMessage();
			}
			returnExclusiveConnection(p);
		}

		return columnName;
	}

	public void setNLS_DATE_FORMAT() {
		// Reads the session date format into NLS_DATE_FORMAT. If the query fails, the field keeps
		// its earlier value, which starts as "".
		String query = "select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_DATE_FORMAT'";
		Pair<Connection, Statement> p = getExclusiveRollingConnection();
		Statement stmt = p.getValue();

		try (ResultSet rset = stmt.executeQuery(query)) {
			rset.next();
			NLS_DATE_FORMAT = rset.getString(1);
		} catch (Exception e) {
			e.getMessage();
		}

		AnalysisLogger.log("DataBase NLS_DATE_FORMAT=           "
				+ NLS_DATE_FORMAT);
		returnExclusiveConnection(p);
	}

	// get list of columns in a table
	public String[] getTableColumnNames(String tableName, Statement stmt)
			throws SQLException {

		// When SQLOperations.getUserFromTableName yields a user, the text after that user and its
		// dot is used as the table name. Otherwise the name is looked up in this object's schema.
		String table = tableName;
		String cQuery = null;

		String columnName[] = null;
		String columnType[] = null;
		boolean columnNullAble[] = null;

		String user = SQLOperations.getUserFromTableName(table);
		if (user == null || user.isEmpty())
			user = schema;
		else
			table = table.substring(user.length() + 1);

		if (!user.contains("\""))
			user = user.toUpperCase();

		synchronized (columnNames) {
			columnName = columnNames.get(table);
			columnType = columnTypes.get(table);
			columnNullAble = columnNullAbles.get(table);
		}

		// Fact tables take their metadata from readerInterface, not from the database, so
		// factTableName must be set before this method runs.
		boolean isFactTable = factTableName.contains(table);

		String columnsCommaList = getWhiteListColumnsOfTable(table);
		if (columnName == null) {
			if (!isFactTable) {
				// The "where 1=0" probe returns no rows but full result-set metadata, giving names
				// and types without reading data.
				String query = queryPrefix
						+ columnsCommaList
						+ " from "
						+ SQLOperations.addDoubleQuoteForOracle(user)
						+ "."
						+ SQLOperations.addDoubleQuoteForOracle(table)
						+ " where 1=0 ";

				try (ResultSet rset = stmt.executeQuery(query)) {

					int activeCId = 1;
					int columnCount = 0;

					ResultSetMetaData metadata = rset.getMetaData();
					columnCount = metadata.getColumnCount();
					columnName = new String[columnCount + 1];
					columnType = new String[columnCount + 1];
					columnNullAble = new boolean[columnCount + 1];
					for (int i = 1; i <= columnCount; i++) {
						String colName = metadata.getColumnName(i);
						String colType = metadata.getColumnTypeName(i);
						int nullAble = metadata.isNullable(i);

						// Only types listed in JdbcReader.hashCDTypes are kept. Each skipped
						// column shrinks the arrays by one, so with 4 columns and 1 skipped the
						// arrays end at length 4, with slots 1 to 3 filled.
						if (JdbcReader.hashCDTypes.contains(colType)) {
							columnName[activeCId] = SQLOperations
									.addDoubleQuoteForOracle(colName);
							columnType[activeCId] = colType;
							// isNullable returns 0 (columnNoNulls) for a NOT NULL column, so true
							// here means the column cannot hold nulls.
							columnNullAble[activeCId++] = (nullAble == 0);
						} else {
							if (!minimizeLogs)
								AnalysisLogger.log("Skip " + colName + " - "
										+ colType);
							columnName = Arrays.copyOf(columnName,
									columnName.length - 1);
							columnType = Arrays.copyOf(columnType,
									columnType.length - 1);
							columnNullAble = Arrays.copyOf(columnNullAble,
									columnNullAble.length - 1);

						}

					}
					// A table with no kept column returns an empty array and caches nothing, so
					// the next call probes it again.
					if (activeCId == 1)
						return new String[] {};

					cQuery = generateDetailedQuery(columnName, table);

					cleanQuery.put(table, cQuery);
					this.columnNames.put(table, columnName);
					this.columnTypes.put(table, columnType);
					this.columnNullAbles.put(table, columnNullAble);

					this.tableList.put(table, columnName.length);
				} catch (Exception e) {
					// Any failure, such as a missing table, is logged as "<table> is <message>"
					// and yields an empty array.
					AnalysisLogger
							.log(table + " is " + e.getMessage());
					return new String[] {};
				}

			} else {

				// The reader's arrays are copied to columnCount + 1 entries, matching the
				// one-extra-slot length of the probe path.
				int columnCount = readerInterface.getColCount();

				cleanQuery.put(table, readerInterface.getQuery());
				this.tableList.put(table, columnCount);

				this.columnNames.put(table,
						Arrays.copyOf(readerInterface.getColumnName(),
								columnCount + 1));
				this.columnTypes.put(table,
						Arrays.copyOf(readerInterface.getColumnType(),
								columnCount + 1));
				this.columnNullAbles.put(table,
						Arrays.copyOf(readerInterface.getColumnNullAble(),
								columnCount + 1));
			}
			columnName = this.columnNames.get(table);
		}

		return columnName;
	}

	/**
	 * Returns "*" unless the new filter is on and the filter schema lists at least one column for
	 * this table. In that case it returns the listed names joined by commas. If an exception
	 * occurs, the error is logged and the text built so far is returned.
	 */
	public String getWhiteListColumnsOfTable(String table) {

		StringBuilder res = new StringBuilder();

		try {

			if (!useNewFilter)
				return "*";
			if (dimAndColumnFilterSchema == null
					|| dimAndColumnFilterSchema.getTables() == null)
				return "*";
			if (dimAndColumnFilterSchema.getTables().size() == 0)
				return "*";
			Table t = dimAndColumnFilterSchema.getTable(table);
			if (t == null)
				return "*";
			if (t.getColumns() == null || t.getColumns().size() == 0)
				return "*";

			for (Column c : t.getColumns()) {
				res.append(c.getName() + ",");
			}

			// Drops the trailing comma. At least one column was appended, so the builder is never
			// empty here.
			res.deleteCharAt(res.length() - 1);

		} catch (Exception x) {
			AnalysisLogger
					.logError("Problem getting white list of columns for table: "
							+ table + " reason: " + x.getMessage());
		}

		return res.toString();

	}

	// find the id of the foreign key entry for a table and column
	public int findFKId(String tableName, String columnName) {

		int fKId;
		for (fKId = 0; fKId < fk.length; fKId++) {
			if (fk[fKId] != null
					&& fk[fKId].FKTableName != null
					&& fk[fKId].FKTableName.equalsIgnoreCase(tableName)
					&& fk[fKId].FKColumnName != null
					&& fk[fKId].FKColumnName.equalsIgnoreCase(columnName)) {
				return fKId;
			}
		}
		return -1;
	}

	/**
	 * Reads cached counts only. cd takes the next value while it is still -1 or 0, and after that
	 * any smaller positive value replaces it. For example, {0,5,3,0} gives 0, then 5, then 3, and
	 * returns 3. All zeros return 0.
	 */
	public long getMinimalNonZeroCD(String tableName) {
		if (tableName == null)
			return 0;
		String fcn[] = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0)
			return 0;
		long distincts[] = columnDistinctCounts.get(tableName);
		if (distincts == null)
			return 0;
		long cd = -1;
		for (int i = 0; i < distincts.length; i++) {
			if (cd <= 0)
				cd = distincts[i];
			if (distincts[i] > 0 && distincts[i] < cd)
				cd = distincts[i];
		}

		return cd;
	}

	/**
	 * Computes and caches the table's distinct counts on first use. columnName must match the
	 * stored name exactly, including any quoting added at load. Its index in the names array
	 * selects the count, and "*" selects the last entry.
	 */
	public long getCD(String columnName, String tableName) {
		if (tableName == null || columnName == null)
			return 0;

		String fcn[] = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0)
			return 0;

		long[] distincts = columnDistinctCounts.get(tableName);
		if (distincts == null) {
			distincts = SQLOperations.getTableColumnDistinctCounts(conn,
					schema, tableName, fcn, -1);

			if (distincts != null)
				columnDistinctCounts.put(tableName, distincts);
		}
		if (distincts == null)
			return 0;

		if (columnName.equals("*"))
			return distincts[distincts.length - 1];

		List<String> fcnArray = Arrays.asList(fcn);
		int ndx = fcnArray.indexOf(columnName);
		if (ndx < 0)
			return 0;
		long cd = distincts[ndx];
		return cd;
	}

	/**
	 * Returns the cached counts only and never computes them, so the result is null until they
	 * have been stored.
	 */
	public long[] getCD(String tableName, Statement stmt) {
		if (tableName == null || tableName.isEmpty())
			return null;

		String fcn[] = getTableColumnNames(tableName);
		if (fcn == null || fcn.length == 0)
			return null;

		long[] distincts = columnDistinctCounts.get(tableName);

		return distincts;
	}

	public int findFKId(String tableColumnJoin) {
		// The FK side of a join string is always its first table and column.
		String table1 = JoinString.getTable1(tableColumnJoin); // FK is table1
		String column1 = JoinString.getColumn1(tableColumnJoin);
		return findFKId(table1, column1);
	}

	/**
	 * Unlike findFKId, this scan is case-sensitive and stops at PKColumnCount. A null slot in that
	 * range is reported on standard output.
	 */
	public int findpKId(String tableName, String columnName) {
		int pKId;
		for (pKId = 0; pKId < PKColumnCount; pKId++) {
			if (pk[pKId] == null)
				System.out.println("Null at pk[" + pKId + "]");
			if (pk[pKId] != null && pk[pKId].PKTableName != null
					&& pk[pKId].PKTableName.equals(tableName)
					&& pk[pKId].PKColumnName != null
					&& pk[pKId].PKColumnName.equals(columnName)) {
				return pKId;
			}
		}
		return -1;
	}

	public void increaseFKArrays() {
		increaseFKArrays(1);
	}

	/**
	 * Doubles fk once FKColumnCount + addedSize reaches its length; for example, a count of 8,
	 * length 8 and 1 added gives length 16. While FKColumnCount is 0, the array is left as is.
	 */
	public void increaseFKArrays(int addedSize) {
		int oldSize = FKColumnCount;

		if (oldSize + addedSize >= fk.length) {
			int newSize = oldSize * 2;
			if (newSize == 0)
				newSize = 2;

			if (oldSize > 0)
				fk = Arrays.copyOf(fk, newSize);
		}
	}

	/**
	 * Compares each other table with the FK column and table through WordDistance, using "ROW_WID"
	 * as the assumed key column. Only a distance of exactly 0 is returned. Among tables tied at 0,
	 * one whose name implies a dimension replaces one that does not. Otherwise the result is "".
	 */
	public String findBestProbableTableMatch(String fkc, String fkt) {
		double bestDist = 1;
		if (fkc == null || fkt == null)
			return "";
		String bestName = "";
		double currentDist;
		for (String pkt : tableNameList) {
			if (fkt.equals(pkt))
				continue;

			currentDist = WordDistance.getbestOfTwoDist(fkc, "ROW_WID", fkt,
					pkt);

			if (currentDist < bestDist) {
				bestName = pkt;
				bestDist = currentDist;
			} else if (bestDist == 0 && currentDist == 0
					&& WordDistance.tableNameImplyDimension(pkt)
					&& !WordDistance.tableNameImplyDimension(bestName))
				bestName = pkt;
		}

		return bestDist == 0 ? bestName : "";
	}

	/**
	 * rowCounts must already hold the table, because a missing entry makes the unboxing throw. For
	 * 1,000,000 rows the percent is 100000*100/1000000 + .01 = 10.01, which adds "sample
	 * block(10.01,1)". For 50,000 rows it is 200.01, so the plain name is returned. The fixed SEED
	 * keeps the sample the same across runs.
	 */
	String createSampledStringIfNeeded(String table) {

		long rowCount = rowCounts.get(table);

		String tableSampled = SQLOperations.addDoubleQuoteForOracle(table);
		double samplePercent = (double) (SAMPLE_SIZE) * 100.0 / (double) rowCount + .01;
		if (samplePercent > 100)
			return tableSampled;
		if (rowCount > SAMPLE_SIZE)
			tableSampled += " sample block(" + samplePercent + ",1)"
					+ " SEED(139918438)";

		return tableSampled;

	}

	/**
	 * Collects FK column names from the non-null slots and trims the array to their count, so
	 * positions do not match FK ids.
	 */
	public String[] getFKColumnNamesArray() {
		String names[] = new String[fk.length];
		int cnt = 0;
		for (int i = 0; i < fk.length; i++)
			if (fk[i] != null)
				names[cnt++] = fk[i].FKColumnName;

		return Arrays.copyOf(names, cnt);
	}

	/**
	 * Same compaction for PK table names. Names repeat when a table has several key columns.
	 */
	public String[] getPKTableNamesArray() {
		String names[] = new String[pk.length];
		int cnt = 0;
		for (int i = 0; i < pk.length; i++)
			if (pk[i] != null)
				names[cnt++] = pk[i].PKTableName;

		return Arrays.copyOf(names, cnt);
	}

	/**
	 * Needs more than three entries, which means at least three columns after the empty slot 0.
	 * That slot is removed before the common-prefix search.
	 */
	public String getPKTableColumnPrefix(String table) {
		String names[] = getTableColumnNames(table);
		if (names.length <= 3)
			return "";

		names = Arrays.copyOfRange(names, 1, names.length);
		MostCommonSubStr mcs = new MostCommonSubStr(names);
		String prefix = mcs.getMostCommonPrefix();
		return prefix;
	}

	/**
	 * Returns the previous timeout so the caller can restore it. If reading the timeout fails, 0
	 * is returned and the new timeout is not set.
	 */
	public static int setQueryTimeOut(Statement stmt, int time) {
		int oldTimeOut = 0;
		try {
			oldTimeOut = stmt.getQueryTimeout();
			stmt.setQueryTimeout(time);
		} catch (SQLException e1) {
			AnalysisLogger.logError(e1.getMessage());
		}

		return oldTimeOut;
	}

	/**
	 * The table must already be loaded. A column matches only its exact stored name, and only the
	 * type name "DATE" counts.
	 */
	public boolean isColumnTypeDate(String columnName, String tableName) {
		String name[] = columnNames.get(tableName);
		String type[] = columnTypes.get(tableName);

		for (int cId = 1; cId < name.length; cId++) {
			if (name[cId] != null && name[cId].equals(columnName)) {
				return type[cId].equals(dateString);
			}
		}

		return false;

	}

	public void setEmptyDimList(boolean emptyDimList) {

		this.emptyDimList = emptyDimList;
	}

	public boolean getEmptyDimList() {

		return emptyDimList;
	}

	/**
	 * Returns "unknown" for an unloaded table or an unmatched column instead of null.
	 */
	public String getColumnType(String tableName, String columnName) {
		String name[] = columnNames.get(tableName);
		String type[] = columnTypes.get(tableName);

		if (name == null || type == null)
			return "unknown";

		for (int cId = 1; cId < name.length; cId++) {
			if (name[cId] != null && name[cId].equals(columnName)) {
				return type[cId];
			}
		}

		return "unknown";
	}

	/**
	 * Logs only when the value changes, as a percentage.
	 */
	public void setFactDimRatio(float factDimRatio) {
		if (this.factDimRatio != factDimRatio)
			AnalysisLogger.log("factDimRatio=                          "
					+ factDimRatio * 100 + "%");

		this.factDimRatio = factDimRatio;
	}

	public long getDimAlwaysAllowedRows() {
		return dimAlwaysAllowedRows;
	}

	public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
		if (this.dimAlwaysAllowedRows != dimAlwaysAllowedRows)
			AnalysisLogger
					.log("dimAlwaysAllowedRows=                  "
							+ dimAlwaysAllowedRows);

		this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
	}

	public double getFactDimRatio() {
		return factDimRatio;
	}

	public static String getEssbasetoavexportprefix() {
		return EssbaseToAVExportPrefix;
	}

	/**
	 * Besides the prefix, the table must have "MBR" as its first kept column and "TOP" as its
	 * last.
	 */
	public boolean isEssbaseToAVExportTable(String table) {
		if (table == null || !table.startsWith(EssbaseToAVExportPrefix))
			return false;
		String name[] = getTableColumnNames(table);
		if (name[1].equals("MBR") && name[name.length - 1].equals("TOP"))
			return true;
		else
			return false;
	}

	/**
	 * Removes spaces from each stored top member name and uppercases it before a case-insensitive
	 * compare, so "Total Market" matches "TOTALMARKET". The first match wins.
	 */
	public int findEssbaseToAVExportPKId(String fKColumnName) {
		int pKId, id = -1;
		String tmp;
		if (fKColumnName == null || fKColumnName.isEmpty())
			return id;
		for (pKId = 0; pKId < pk.length; pKId++) {
			if (pk[pKId] != null && pk[pKId].PKessbaseTopDimensionMemberName != null) {
				tmp = (pk[pKId].PKessbaseTopDimensionMemberName).replace(" ",
						"").toUpperCase();
				if (fKColumnName.equalsIgnoreCase(tmp)) {
					id = pKId;
					break;
				}
			}
		}
		return id;
	}

	public double getpKAccuracy() {
		return pKAccuracy;
	}

	public void setpKAccuracy(double pKAccuracy) {
		this.pKAccuracy = pKAccuracy;
	}

	/**
	 * Shifts every entry after the matched column left by one and shrinks each array. The
	 * distinct-count entry one past the last column also moves down, because the total that getCD
	 * reads for "*" sits there when that array is one longer than the names array. The new arrays
	 * and a rebuilt query then replace the cached ones.
	 */
	private void removeTableColumn(String tableName, String columnName) {
		long columnDistinctCount[] = columnDistinctCounts.get(tableName);
		String columnNames[] = this.columnNames.get(tableName);
		String columnTypes[] = this.columnTypes.get(tableName);
		boolean columnNullAbles[] = this.columnNullAbles.get(tableName);
		int cId = 0;

		for (int i = 1; i < columnNames.length; i++) {
			if (columnName.equals(columnNames[i])) {
				for (int j = i + 1; j < columnNames.length; j++) {
					columnNames[j - 1] = columnNames[j];
					columnTypes[j - 1] = columnTypes[j];
					columnNullAbles[j - 1] = columnNullAbles[j];
					columnDistinctCount[j - 1] = columnDistinctCount[j];
				}
				columnDistinctCount[columnNames.length - 1] = columnDistinctCount[columnNames.length];

				columnNames = Arrays.copyOf(columnNames, columnNames.length - 1);
				columnTypes = Arrays.copyOf(columnTypes, columnTypes.length - 1);
				columnNullAbles = Arrays.copyOf(columnNullAbles, columnNullAbles.length - 1);
				columnDistinctCount = Arrays.copyOf(columnDistinctCount, 
						columnDistinctCount.length - 1);
				cId = i;
				break;
			}
		}
		if (cId != 0) {
			String cQuery = generateDetailedQuery(columnNames, tableName);
			cleanQuery.put(tableName, cQuery);
			this.columnNames.put(tableName, columnNames);
			this.columnTypes.put(tableName, columnTypes);
			this.columnNullAbles.put(tableName, columnNullAbles);
			columnDistinctCounts.put(tableName, columnDistinctCount);
			AnalysisLogger.log("remove: column(" + cId + ") " + columnName
					+ " from table " + tableName);

		} else
			AnalysisLogger.log("remove: column " + columnName
					+ " not found in table " + tableName);
	}

	/**
	 * Walks from the last column down to 1, so each removal shifts only entries that have already
	 * been visited. Every column whose distinct count is 0 is removed.
	 */
	public void removeEmptyColumns(Statement stmt, String table) {
		long[] cnts;
		String[] columnName = null;
		try {
			columnName = getTableColumnNames(table, stmt);
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
		}
		cnts = columnDistinctCounts.get(table);
		for (int i = columnName.length - 1; i > 0; i--)
			if (cnts[i] == 0)
				removeTableColumn(table, columnName[i]);

	}

	public String getProjectName() {

		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * A name that already carries a user prefix is returned unchanged. Otherwise it is qualified
	 * with the schema, uppercased unless quoted, and both parts go through
	 * SQLOperations.addDoubleQuoteForOracle.
	 */
	public String getSchemaDotTable(String tableName) {
		String table = tableName;
		String user = SQLOperations.getUserFromTableName(table);
		if (user == null || user.isEmpty())
			user = schema;
		else
			return tableName;

		if (!user.contains("\""))
			user = user.toUpperCase();

		return SQLOperations.addDoubleQuoteForOracle(user) + "."
				+ SQLOperations.addDoubleQuoteForOracle(table);
	}
}
