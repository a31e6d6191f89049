/*
 * Builds the list of tables to search for primary-key candidates and runs the discovery workers
 * over them. The constructor records whether the database version supports OAV and builds the skip
 * list and constraints from the fact tables. It then resolves the dimension tables, queues every
 * table name for the BestCandidateForPKInTable workers and gathers row counts. Finally it waits
 * for the queue to drain and the workers to end, trims data.pk to the number of columns found and
 * sorts it by table cardinality. The static helpers expand name patterns through JDBC metadata,
 * and each of those expansions also appends to data.tableNameList.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class CollectPotentialPKInAllTables {
	class PKComparator implements Comparator<PK> {
		/**
		 * Larger cardinality first, because the arguments are swapped in Long.compare.
		 */
		@Override
		public int compare(PK pk1, PK pk2) {
			long s1 = data.getCD("*", pk1.PKTableName);
			long s2 = data.getCD("*", pk2.PKTableName);
			return Long.compare(s2, s1);
		}
	}

	private boolean supportsOAV = false;
	private SchemaBrowseData data;

	public CollectPotentialPKInAllTables(SchemaBrowseData data, String[] dimTable) throws SQLException {
		super();
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		this.data = data;
		Connection conn = p.getKey();
		Statement stmt = p.getValue();
		DatabaseMetaData dbMetaData = conn.getMetaData();
		int majorVersion = dbMetaData.getDatabaseMajorVersion();
		int minorVersion = dbMetaData.getDatabaseMinorVersion();
		data.returnExclusiveConnection(p);
		// Version 12.1 gives false; 12.2 and any major version above 12 give true.
		data.supportOAV = majorVersion > 12 || majorVersion == 12 && minorVersion >= 2;
		addFactTableNameList(data, dbMetaData);
		dimTable = generateTableList(data, dimTable, dbMetaData);
		data.dimTable = dimTable;
		int totalTables = 0;
		int tableScanned = 0;
		ArrayList<BestCandidateForPKInTable> bestPKThreads = new ArrayList();

		// Names are appended only when absent, so the queue does not receive them twice.
		for (String name : dimTable) {
			if (!data.tableNameList.contains(name))
				data.tableNameList.add(name);
		}
		
		// Fill the work queue with table names
		data.tableQueue.addAll(data.tableNameList);
		// Skip-list tables are added after queuing, so they are not scanned for PKs
		data.skipNames.stream().filter(name -> !data.tableNameList.contains(name)).forEach(data.tableNameList::add);
		
		// Get rowcounts on all tables
		data.rowCounts = SQLOperations.getRowCount(stmt, data.rowCounts);
		tableScanned = data.tableNameList.size();

		// Run PK discovery workers; inline on a single connection, as threads otherwise
		for (int i = 0; i < SchemaBrowseData.CollectPKThreadPoolSize; i++) {
			BestCandidateForPKInTable bestCandidateForPKInTable = new BestCandidateForPKInTable(i, data);
			// With one shared connection the workers run one after another on this thread;
			// otherwise each is its own thread.
			if (SchemaBrowseData.isSingleConnection(conn)) {
				bestCandidateForPKInTable.run();
			} else {
				bestCandidateForPKInTable.start();
			}
			bestPKThreads.add(bestCandidateForPKInTable);
		}

		AnalysisLogger.log("tableNameList.size()="+data.tableNameList.size());
		// Poll until the queue is drained
		while (!data.tableQueue.isEmpty()) {
			// This waits by busy-polling, so it only ends once the workers remove every queued
			// name.
			Thread.yield();
		}

		AnalysisLogger.log("BestCandidateForPKInTable queue is empty, waiting for last threads to complete");

		// Each worker is joined in turn; a non-empty err string is turned into an exception and
		// logged, and the loop moves on to the next worker.
		for (BestCandidateForPKInTable bestCandidateForPKInTable : bestPKThreads) {

			try {
				CubeToDot.displayInfoStatistics(data);
				if (!data.isSingleConnection()) {
					bestCandidateForPKInTable.join();
				}
				if (bestCandidateForPKInTable.err.length() > 0) {
					throw new Exception(bestCandidateForPKInTable.err);
				}
			} catch (Exception e) {
				AnalysisLogger.log(bestCandidateForPKInTable.getName() + " thread stopped abnormaly: " + e.getMessage());
			}
		}
		AnalysisLogger.log("Finished PK scan on " + tableScanned + " scan (out of: " + totalTables + "), found "
				+ data.PKColumnCount + " potential PK columns");

		// data.pk is trimmed to the PKColumnCount entries filled in by the workers, so no null
		// slots reach the sort.
		data.pk = Arrays.copyOf(data.pk, data.PKColumnCount);

		data.pk = PKSort(data.pk);

	}

	/**
	 * Each pattern in dimTable is expanded to real table names, and a null dimTable means every
	 * table ("%"). The fact table is dropped, as is any table whose column list is identical to
	 * the fact table's. The array grows as needed, and the result is trimmed and de-duplicated
	 * through a HashSet, so the order is not kept.
	 */
	public static String[] generateTableList(SchemaBrowseData data, String[] dimTable, DatabaseMetaData dbMetaData)
			throws SQLException {

		String factColumnId = generateTableColumnId(data.factTableName.get(0), data);
		int index = 0;
		if (dimTable != null)
			for (String name : dimTable) {
				ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, name);
				dbNames.remove(data.factTableName.get(0));
				if (dbNames.size() != 1 || name.equals(dbNames.get(0))) {
					// If the array has length 2, index is 1 and a pattern yields 3 names, it is
					// grown to length 4 before copying.
					if (dimTable.length < index + dbNames.size())
						dimTable = Arrays.copyOf(dimTable, index + dbNames.size());
					for (int i = 0; i < dbNames.size(); i++) {
						String dimColumnId = generateTableColumnId(dbNames.get(i), data);
						if (dimColumnId.equals(factColumnId))
							continue;
						dimTable[index++] = dbNames.get(i);
					}
				} else {
					// This branch is reached when the pattern expands to exactly one table whose
					// name differs from the pattern itself.
					String dimColumnId = generateTableColumnId(dbNames.get(0), data);
					if (dimColumnId.equals(factColumnId))
						continue;
					if (dimTable.length < index + 1)
						dimTable = Arrays.copyOf(dimTable, index + 1);
					dimTable[index++] = dbNames.get(0);
				}

			}
		else {
			ArrayList<String> dbNames = addTableByPattern(data, dbMetaData, "%");
			dbNames.remove(data.factTableName.get(0));
			dimTable = new String[dbNames.size()];
			for (int i = 0; i < dbNames.size(); i++) {
				String dimColumnId = generateTableColumnId(dbNames.get(i), data);
				if (dimColumnId.equals(factColumnId))
					continue;
				dimTable[index++] = dbNames.get(i);
			}
		}
		dimTable = Arrays.copyOf(dimTable, index);
		dimTable = new HashSet<String>(Arrays.asList(dimTable)).toArray(new String[0]);
		return dimTable;

	}

	/**
	 * Returns the table's column names joined by newlines, so two tables compare equal only when
	 * they have the same names in the same order. It returns null for a null or empty name, and ""
	 * if the column lookup throws.
	 */
	private static String generateTableColumnId(String tableName, SchemaBrowseData data) {
		if (tableName == null || tableName.isEmpty())
			return null;

		String mask = "";
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();

		try {
			String[] cols = data.getTableColumnNames(tableName, p.getValue());
			if (cols != null)
				for (String col : cols) {
					if (col == null || col.isEmpty())
						continue;
					mask = mask + col + "\n";
				}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			data.returnExclusiveConnection(p);
		}
		return mask;
	}

	/**
	 * Opens a pooled connection, expands the fact-table patterns to real names, and then hands the
	 * connection back.
	 */
	public static void generateFactTableNameList(SchemaBrowseData data) throws SQLException {
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		Connection conn = p.getKey();
		DatabaseMetaData dbMetaData = conn.getMetaData();

		generateFactTableNameList(data, dbMetaData);

		generateFactTableNameCDList(data, p.getValue());

		data.returnExclusiveConnection(p);
	}

	private static void generateFactTableNameList(SchemaBrowseData data, DatabaseMetaData dbMetaData)
			throws SQLException {
		if (data.factTableName == null)
			return;
		ArrayList<String> list = new ArrayList<String>();
		for (String name : data.factTableName) {
			list.addAll(JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, name));
		}
		// The pattern list is replaced by the expanded names, which also become the skip list and
		// the scope of the constraint scan.
		data.factTableName = list;
		// Creating skipList
		data.skipNames = new ArrayList<String>();
		data.skipNames.addAll(list);
		data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, list);

	}

	// Used to create skipList
	private static void addFactTableNameList(SchemaBrowseData data, DatabaseMetaData dbMetaData) throws SQLException {
		// Unlike the pattern-expanding variant, this one takes factTableName as given.
		if (data.factTableName == null)
			return;
		data.skipNames = new ArrayList<String>();
		data.skipNames.addAll(data.factTableName);
		data.constrainsList = JDBCScans.getTableConstraints(data.schema, dbMetaData, data.factTableName);
	}

	private static void generateFactTableNameCDList(SchemaBrowseData data, Statement stm) throws SQLException {
		if (data.factTableName == null)
			return;
		ArrayList<String> list = new ArrayList<String>();
		for (String name : data.factTableName) {
		}

	}

	private PK[] PKSort(PK[] pk) {
		// Arrays.asList is a fixed-size view backed by pk, so the sort reorders pk itself before
		// it is copied into a new typed array.
		List<PK> l = Arrays.asList(pk);
		Collections.sort(l, new PKComparator());

		Object[] objectArray = l.toArray();
		PK[] pkArray = Arrays.copyOf(objectArray, objectArray.length, PK[].class);
		return pkArray;
	}

	public static ArrayList<String> addTableByPattern(SchemaBrowseData data, DatabaseMetaData dbMetaData,
			String pattern) throws SQLException {
		ArrayList<String> list = JDBCScans.getTableByPattern(data.schema.toUpperCase(), dbMetaData, pattern);
		// As a side effect every match is appended to data.tableNameList, without checking for
		// duplicates.
		data.tableNameList.addAll(list);
		return list;

	}

}
