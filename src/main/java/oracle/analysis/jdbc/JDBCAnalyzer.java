/*
 * Connects over JDBC, picks a fact table (the one given, or the one with the most rows) and runs
 * ParallelFactAnalysis on it to get measures and a cube build. Key candidates of the other tables
 * are loaded into a bloom filter, each fact column is checked against it, and chooseJoins turns
 * declared constraints and matching candidates into join strings such as FACT.COL=TABLE.COL. Each
 * joined table then goes through ParallelDimAnalysis. The fact, its dimensions, text-column date
 * masks, a .dot graph and an optional workload graph are then written to the result folder.
 * SchemaBrowseData carries the shared state (connection, row counts, key candidates, fk array,
 * bloom filter) from step to step, so the steps must keep their order.
 */
package oracle.analysis.jdbc;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.analysis.relational.CheckFKColumnWithBloomFilter;
import oracle.analysis.relational.CollectPotentialPKInAllTables;
import oracle.analysis.relational.CubeToDot;
import oracle.analysis.relational.FK;
import oracle.analysis.relational.PK;
import oracle.analysis.relational.ParallelDimAnalysis;
import oracle.analysis.relational.SchemaBrowseData;
import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime;
import oracle.schema.analysis.charDistribution.SQLColumnCharDistribution;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.DBInfo;
import oracle.schema.analysis.queryanalysis.ParseSql;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.SchemaToDot;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.upload.ResultHandler;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.WordDistance;

/**
 * Schema analysis over JDBC: finds the star (fact table, measures, dimension tables
 * with their keys and hierarchy levels) of a schema and writes the results, a
 * Graphviz .dot picture and the date formats of text columns into a result folder.
 *
 * <pre>
 * java oracle.analysis.jdbc.JDBCAnalyzer JDBC_URL USER PASSWORD SCHEMA RESULT_FOLDER [FACT_TABLE [DIM_TABLE_PATTERN ...]]
 * </pre>
 *
 * Without a fact table the largest table is taken. Options are system properties or
 * environment variables: usePLSQL (true: relations computed by the AUTOAV PL/SQL
 * package, Oracle 12.2+; false: in Java), generateDotData, GRAPHVIZ_HOME,
 * SchemaBrowse*, sampleSize, queryFile (SQL statements separated by ';' whose tables
 * and joins are drawn into workload.dot).
 */
public class JDBCAnalyzer {
	private static final String VERSION = "1.0";

	/**
	 * With verbose set, the version is followed by the running JVM's java.version property;
	 * otherwise it is the bare version string.
	 */
	public static String getVersion(boolean verbose) {
		return verbose ? "JDBCAnalyzer " + VERSION + " (java " + System.getProperty("java.version") + ")" : VERSION;
	}

	/** an error the analysis ends with, reported without a stack trace */
	static class AnalysisException extends Exception {
		private static final long serialVersionUID = 1L;

		AnalysisException(String message) {
			super(message);
		}
	}

	public static void main(String[] args) {
		// Exit codes: 2 for too few arguments, 1 for an AnalysisException, 0 on success; any other
		// exception escapes main. Arguments from the seventh on become the dimension table
		// patterns.
		if (args.length < 5) {
			System.err.println("usage: JDBCAnalyzer JDBC_URL USER PASSWORD SCHEMA RESULT_FOLDER [FACT_TABLE [DIM_TABLE_PATTERN ...]]");
			System.exit(2);
		}
		try {
			new JDBCAnalyzer().analyze(args[0], args[1], args[2], args[3], new File(args[4]),
					args.length > 5 ? args[5] : null,
					args.length > 6 ? Arrays.copyOfRange(args, 6, args.length) : null);
			System.exit(0);
		} catch (AnalysisException e) {
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Grows with every out call and is never cleared, so a second analyze on the same instance
	 * appends to the first report.
	 */
	private final StringBuilder report = new StringBuilder();

	private void out(String line) {
		System.out.println(line);
		report.append(line).append('\n');
	}

	/** runs the analysis; returns the report that is also printed and written to RESULT_FOLDER/analysis.txt */
	public String analyze(String url, String user, String password, String schemaName, File resultFolder,
			String factPattern, String[] dimPatterns) throws AnalysisException {
		// An existing folder is used as is; mkdirs also creates missing parent folders.
		if (!resultFolder.isDirectory() && !resultFolder.mkdirs())
			throw new AnalysisException("cannot create the result folder " + resultFolder);
		// CubeToDot (its progress file "g") and SchemaToDot read these when they load
		if (PropEnv.getPropEnv("GRAPHVIZ_HOME") == null)
			PropEnv.setPropEnv("GRAPHVIZ_HOME", resultFolder.getAbsolutePath());
		// Both defaults apply only when the property or environment variable is unset, so explicit
		// settings win.
		if (PropEnv.getPropEnv("generateDotData") == null)
			PropEnv.setPropEnv("generateDotData", "true");

		Connection conn;
		try {
			conn = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			// Connection failures become an AnalysisException, so main prints one line and exits
			// with 1.
			throw new AnalysisException("cannot connect to " + url + " as " + user + ": " + e.getMessage());
		}
		try {
			return analyze(conn, url, user, password, schemaName, resultFolder, factPattern, dimPatterns);
		} catch (SQLException e) {
			throw new AnalysisException("analysis of schema " + schemaName + " failed: " + e.getMessage());
		} finally {
			try {
				// The connection is closed whether the analysis succeeds or fails; a failing close
				// is only logged, so it never hides the analysis result or its error.
				conn.close();
			} catch (SQLException e) {
				AnalysisLogger.logError(e.getMessage());
			}
		}
	}

	private String analyze(Connection conn, String url, String user, String password, String schemaName,
			File resultFolder, String factPattern, String[] dimPatterns) throws AnalysisException, SQLException {
		String schema = oracleName(schemaName);
		// Table names are looked up with the quotes removed from the schema and "%" as the
		// pattern, which matches every table; an empty result stops the run before any analysis.
		ArrayList<String> tables = JDBCScans.getTableByPattern(conn, SQLOperations.removeDoubleQuoteForPrepareStatement(schema), "%");
		if (tables.isEmpty())
			throw new AnalysisException("schema " + schemaName + " does not exist or has no tables");
		// setSchema gets the unquoted name as well, so later unqualified names resolve in the
		// analyzed schema.
		conn.setSchema(SQLOperations.removeDoubleQuoteForPrepareStatement(schema));

		SchemaBrowseData data = new SchemaBrowseData(url, user, password, schema, schema, 16);
		data.conn = conn;
		data.startTimens = System.nanoTime();
		data.tablePrimaryKey = new HashMap<String, String>();
		data.initConnection();

		// the fact table: given, or the largest table
		if (factPattern == null) {
			// Row counts are only fetched here, when the fact table has to be chosen by size.
			try (Statement stmt = conn.createStatement()) {
				data.rowCounts = SQLOperations.getRowCount(stmt, data.rowCounts);
			}
			// The entry with the largest row count becomes the fact pattern.
			factPattern = data.rowCounts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
		}
		data.factTableName = new ArrayList<String>(Arrays.asList(oracleName(factPattern)));
		// Resolves the pattern in factTableName against the schema; when nothing matches the list
		// comes back empty, and otherwise only its first entry is analyzed.
		CollectPotentialPKInAllTables.generateFactTableNameList(data);
		if (data.factTableName.isEmpty())
			throw new AnalysisException("fact table " + factPattern + " not found in schema " + schemaName);
		String fact = data.factTableName.get(0);
		CubeToDot.displayStart(fact, data.userid);

		// fact analysis
		String source = url + ";" + schema + ";OAV:" + fact;
		PLSQLAVPackage plsql = new PLSQLAVPackage(conn, data.getProjectName());
		JdbcReader factReader;
		try {
			// The schema is re-quoted for Oracle and the fact name is used as resolved above.
			factReader = new JdbcReader("select * from " + SQLOperations.addDoubleQuoteForOracle(schema) + "." + fact, conn, plsql);
		} catch (Exception e) {
			throw new AnalysisException("cannot read fact table " + fact + ": " + e.getMessage());
		}
		// Checked only after the reader is built with the PLSQLAVPackage, which is when getO2m is
		// consulted.
		if (GlobalEnv.usePLSQL4O2M && plsql.getO2m() == null)
			throw new AnalysisException("the PL/SQL analysis (usePLSQL=true) needs Oracle 12.2 or later;"
					+ " run with -DusePLSQL=false for the Java analysis");
		data.setReaderInterface(factReader);
		UnifiedReader reader = new UnifiedReader(factReader);
		ParallelFactAnalysis factAnalysis = new ParallelFactAnalysis(reader, new TableFormatScanner(reader), source,
				"discoverDimensionTables", false, plsql);
		factAnalysis.setAccuracy(data.getAccuracy());
		factAnalysis.run();
		// A null autoCubeBuild marks a failed fact analysis; err holds the reason.
		if (factAnalysis.autoCubeBuild == null)
			throw new AnalysisException("analysis of fact table " + fact + " failed: " + factAnalysis.err);
		data.factAnalyzed.incrementAndGet();
		data.factColumnsValues = factAnalysis.autoCubeData.columnsValues;

		// key candidates of the other tables, their values in a bloom filter, matched with the fact's columns
		if (dimPatterns != null)
			for (int i = 0; i < dimPatterns.length; i++)
				dimPatterns[i] = oracleName(dimPatterns[i]);
		// Patterns are uppercased in place before CollectPotentialPKInAllTables collects the key
		// candidates from them.
		new CollectPotentialPKInAllTables(data, dimPatterns);
		data.getCD("*", fact);
		loadBloomFilter(data, schema);
		String[] factColumns = data.getTableColumnNames(fact);
		// Slot 0 stays null and columns are read from index 1, so FKColumnCount is the length
		// minus one; chooseJoins and profileDates skip index 0 the same way.
		data.fk = new FK[factColumns.length];
		data.FKColumnCount = factColumns.length - 1;
		for (int i = 1; i < factColumns.length; i++) {
			data.fk[i] = new FK(fact, factColumns[i]);
			// The bloom check runs only when at least one key candidate exists; otherwise the FK
			// keeps null masks and chooseJoins passes it over.
			if (data.PKColumnCount > 0)
				new CheckFKColumnWithBloomFilter(data, i).run();
		}
		ArrayList<String> joins = chooseJoins(data, fact);

		// dimension analysis, one table at a time
		AutoCubeBuild factBuild = factAnalysis.autoCubeBuild;
		// Column names are generated before dimension analysis and before getMeasures is read
		// below.
		factBuild.generateColumnNames();
		HashMap<String, ParallelDimAnalysis> dims = new HashMap<String, ParallelDimAnalysis>();
		for (String join : joins) {
			ParallelDimAnalysis dim = new ParallelDimAnalysis(join, source, data);
			dim.run();
			// A failed dimension is logged unless it marked itself skip; its join still appears in
			// the report, but without key or levels.
			if (dim.getAutoCubeBuild() != null) {
				dims.put(join, dim);
				factAnalysis.autoCubeData.autoCubeDimList.add(new AutoCubeDim(join, dim.getAutoCubeBuild(),
						data.constrainsList.contains(join)));
			} else if (!dim.skip)
				AnalysisLogger.logError("analysis of " + JoinString.getTable2(join) + " failed: " + dim.err);
		}

		// results
		out("");
		// Quotes are removed from every name in the report and in result file names.
		out("Fact table: " + fact.replace("\"", "") + " (" + data.rowCounts.get(fact) + " rows)");
		ArrayList<String> measures = factBuild.getMeasures();
		// Join columns are removed from the measures; remove drops only the first equal entry,
		// after unquoting the column.
		for (String join : joins)
			measures.remove(JoinString.getColumn1(join).replace("\"", ""));
		out("  measures: " + String.join(", ", measures));
		for (String join : joins) {
			ParallelDimAnalysis dim = dims.get(join);
			out("  dimension " + JoinString.getTable2(join).replace("\"", "") + " joined by " + join);
			if (dim == null)
				continue;
			out("    key: " + JoinString.getColumn2(join).replace("\"", ""));
			for (ArrayList<String> levels : dim.getAutoCubeBuild().getHierarchies())
				out("    levels: " + String.join(" -> ", levels));
		}
		String factFile = fact.replace("\"", "");
		// Fact results go under the OAV mode folder, each analyzed dimension under the OAV_DIM
		// folder, one file per table.
		writeResult(resultFolder, ResultHandler.DIR_DIM_DESIGNATION_MODE_OAV, factFile,
				"measures: " + String.join(", ", measures) + "\njoins: " + String.join(", ", joins) + "\n"
						+ factAnalysis.analyzeExcel.allRelationships(factBuild));
		for (Map.Entry<String, ParallelDimAnalysis> e : dims.entrySet())
			writeResult(resultFolder, ResultHandler.DIR_DIM_DESIGNATION_MODE_OAV_DIM,
					JoinString.getTable2(e.getKey()).replace("\"", ""),
					"join: " + e.getKey() + "\n" + e.getValue().getAutoCubeBuild() + e.getValue().relations);

		// Only the fact table's text columns are profiled.
		profileDates(conn, data, schema, fact, factColumns);

		String dot = new CubeToDot(factAnalysis.autoCubeData, data, joins).toString();
		// A null graph from CubeToDot means no .dot file and no Graph line.
		if (dot != null) {
			File dotFile = new File(resultFolder, data.schema + "_" + factFile + ".dot");
			try {
				Files.writeString(dotFile.toPath(), dot);
			} catch (Exception e) {
				throw new AnalysisException("cannot write " + dotFile + ": " + e.getMessage());
			}
			out("Graph: " + dotFile.getPath());
		}
		String queryFile = PropEnv.getPropEnv("queryFile");
		if (queryFile != null)
			drawWorkload(conn, schema, new File(queryFile), resultFolder);

		// A failed write of analysis.txt is only logged; the report is returned anyway.
		try {
			Files.writeString(new File(resultFolder, "analysis.txt").toPath(), report);
		} catch (Exception e) {
			AnalysisLogger.logError("cannot write " + resultFolder + "/analysis.txt: " + e.getMessage());
		}
		return report.toString();
	}

	/** an unquoted name as Oracle stores it: upper case */
	private static String oracleName(String name) {
		// Quoted names keep their case: sales becomes SALES, while "Sales" stays as typed.
		return name.contains("\"") ? name : name.toUpperCase();
	}

	/** puts the values of every key candidate column into a bloom filter, one bit per candidate */
	private static void loadBloomFilter(SchemaBrowseData data, String schema) {
		long start = System.nanoTime();
		long values = 0;
		// Negative counts from getCD add nothing.
		for (int b = 0; b < data.PKColumnCount; b++)
			values += Math.max(data.getCD(data.pk[b].PKColumnName, data.pk[b].PKTableName), 0);
		// Size argument is four per value, at least 1024 and at most 1 << 24. Example: counts
		// 1000, 200 and -1 give 1200 values and 4800; 100 values give 400, raised to 1024; ten
		// million give 40 million, capped at 16777216, which keeps the int cast in range.
		data.bf = new BloomFilter(Math.max(data.PKColumnCount, 1), (int) Math.min(Math.max(values * 4, 1024), 1 << 24));
		// The exclusive connection is returned in the finally block even when a query throws.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		try {
			for (int b = 0; b < data.PKColumnCount; b++) {
				PK pk = data.pk[b];
				String col = SQLOperations.addDoubleQuoteForOracle(pk.PKColumnName);
				// DATE keys are read through TO_CHAR so that their values go into the filter as
				// strings.
				if ("DATE".equals(pk.PKColumnType))
					col = "TO_CHAR(" + col + ")";
				long q = System.nanoTime();
				try (ResultSet rs = p.getValue().executeQuery("select distinct " + col + " from "
						+ SQLOperations.addDoubleQuoteForOracle(schema) + "." + pk.PKTableName)) {
					// Nulls are skipped; each value is added under bit b, the candidate's index in
					// data.pk.
					while (rs.next())
						if (rs.getString(1) != null)
							data.bf.add(rs.getString(1), b);
				} catch (SQLException e) {
					// A failing candidate is logged and the loop goes on, leaving its bit with no
					// values; it still counts as loaded.
					AnalysisLogger.log("cannot load " + pk.PKTableName + "." + pk.PKColumnName + ": " + e.getMessage());
				}
				data.timings.queryLoadPKColumnToBloomFilter += System.nanoTime() - q;
				data.columnLoaded.incrementAndGet();
			}
		} finally {
			data.returnExclusiveConnection(p);
		}
		data.timings.totalLoadPKColumnToBloomFilter += System.nanoTime() - start;
	}

	/**
	 * the fact's joins: its declared foreign keys, then for each other fact column the
	 * matching key candidate (all its values found there) whose name fits the column's name
	 */
	private static ArrayList<String> chooseJoins(SchemaBrowseData data, String fact) {
		ArrayList<String> joins = new ArrayList<String>();
		ArrayList<String> joined = new ArrayList<String>();
		// Declared constraints that start at the fact come first, and their fact columns are
		// excluded from the search below.
		for (String c : data.constrainsList)
			if (JoinString.getTable1(c).equals(fact)) {
				joins.add(c);
				joined.add(JoinString.getColumn1(c));
			}
		for (int i = 1; i < data.fk.length; i++) {
			FK fk = data.fk[i];
			// Columns with null masks (never checked, or with no match) and columns already joined
			// are skipped.
			if (fk == null || fk.FKMasks == null || joined.contains(fk.FKColumnName))
				continue;
			int best = -1;
			for (int b = 0; b < data.PKColumnCount; b++) {
				// Bit b sits in word b / 64 at position b % 64: candidate 70 is bit 6 of
				// FKMasks[1].
				if ((fk.FKMasks[b / Long.SIZE] & (1L << (b % Long.SIZE))) == 0L)
					continue;
				PK pk = data.pk[b];
				if (pk.PKTableName.equals(fact))
					continue;
				boolean sameName = pk.PKColumnName.replace("\"", "").equalsIgnoreCase(fk.FKColumnName.replace("\"", ""));
				// A candidate whose column name differs is kept only when getbestOfTwoDist returns
				// 0 or less.
				if (!sameName && WordDistance.getbestOfTwoDist(fk.FKColumnName, "ROW_WID", fact, pk.PKTableName) > 0)
					continue;
				// The candidate with the most hits wins and ties keep the earlier one; with null
				// hits each later candidate replaces the one before.
				if (best < 0 || fk.hits == null || fk.hits[b] > fk.hits[best])
					best = b;
			}
			if (best >= 0) {
				// Computed joins have the same FACT.COL=TABLE.COL form that JoinString reads.
				joins.add(fact + "." + fk.FKColumnName + "=" + data.pk[best].PKTableName + "." + data.pk[best].PKColumnName);
				joined.add(fk.FKColumnName);
			}
		}
		return joins;
	}

	private static void writeResult(File folder, String modeDir, String name, String content) {
		// resultPath is a static field shared by all handlers, so each call sets it to its mode's
		// subfolder right before creating the handler.
		ResultHandler.resultPath = new File(folder, modeDir).getPath();
		ResultHandler result = new ResultHandler(name);
		result.writeResult(content);
		result.close();
	}

	/** the Oracle format mask of each text column of the table whose values are dates */
	private void profileDates(Connection conn, SchemaBrowseData data, String schema, String table, String[] columns) {
		String qualified = SQLOperations.addDoubleQuoteForOracle(schema) + "." + table;
		for (int i = 1; i < columns.length; i++) {
			// Only character columns are profiled; other types and null names are skipped.
			if (columns[i] == null
					|| !Arrays.asList("VARCHAR2", "VARCHAR", "CHAR", "NVARCHAR2", "NCHAR").contains(data.getColumnType(table, columns[i])))
				continue;
			HashMap<String, Integer> values = SQLColumnCharDistribution.getColumnValues(conn, qualified,
					SQLOperations.addDoubleQuoteForOracle(columns[i]));
			AnalyzeColumnCharDistributionDateTime dt = new AnalyzeColumnCharDistributionDateTime(
					new ColumnDataAttribute(table, columns[i], values));
			StringBuilder mask = dt.getTimeDateFormat();
			// A mask is reported only when it is not blank and verifyTimeFormat accepts it for the
			// same values it was derived from.
			if (mask != null && !mask.toString().trim().isEmpty() && dt.verifyTimeFormat(mask, values))
				out("  date format of " + table.replace("\"", "") + "." + columns[i].replace("\"", "") + ": " + mask.toString().trim());
		}
	}

	/** draws the tables and joins of the SQL statements of a file (separated by ';') into workload.dot */
	private void drawWorkload(Connection conn, String schema, File file, File resultFolder) throws AnalysisException {
		// The unquoted owner is used to load the dictionary and as the key of the schema map
		// passed to SchemaToDot.
		String owner = SQLOperations.removeDoubleQuoteForPrepareStatement(schema);
		DBInfo dbInfo = new DBInfo();
		Schema s = new Schema(schema, dbInfo);
		try {
			dbInfo.load(conn, owner);
			// Blank pieces, such as the text after a final ';', are skipped.
			for (String sql : Files.readString(file.toPath()).split(";"))
				if (!sql.isBlank())
					s.addQuery(new ParseSql(sql, schema));
		} catch (Exception e) {
			// Dictionary, file and parse failures all end the run as one AnalysisException.
			throw new AnalysisException("cannot read the queries of " + file + ": " + e.getMessage());
		}
		HashMap<String, Schema> schemas = new HashMap<String, Schema>();
		schemas.put(owner, s);
		try {
			Files.writeString(new File(resultFolder, "workload.dot").toPath(), SchemaToDot.toDot(schemas));
		} catch (Exception e) {
			throw new AnalysisException("cannot write workload.dot: " + e.getMessage());
		}
		out("Query workload: " + s.query.size() + " queries on " + s.getTables().size() + " tables, graph "
				+ new File(resultFolder, "workload.dot").getPath());
	}
}
