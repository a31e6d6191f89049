/*
 * Asks the database, through the AUTOAV table function, which columns of a table determine which,
 * and turns the returned rows into an o2m matrix and o2o links indexed by column number.
 * calculateRelationships runs the query; if the first attempt fails, it installs the package and
 * retries once. fillClassValues must then receive those rows together with the column names and
 * the cd array, which it keeps so that getCD can look columns up by name later. currentConn is
 * static and is overwritten by every new instance.
 */
package oracle.schema.analysis.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Column relations computed in the database by the AUTOAV PL/SQL package
 * (PLSQLPackageDDLString), installed on first use. Needs Oracle 12.2 or later.
 */
public class PLSQLAVPackage {
	public static Connection currentConn;
	private static final String QUERY = "select source_col, relationship, target_col from table(autoav.findhier_tf(?, ?))";

	private final String projectName;
	private String progressIndicatorName = "";
	private int plsqlErrorCounter;
	private boolean[][] o2m;
	private int[] o2o;
	private long[] cd;
	private String[] names;

	public PLSQLAVPackage(Connection conn, String projectName) {
		currentConn = conn;
		this.projectName = projectName;
	}

	public static String getVersion(Connection conn) {
		try {
			return conn == null ? "" : conn.getMetaData().getDatabaseProductVersion();
		} catch (SQLException e) {
			return "";
		}
	}

	/** runs the package script statement by statement; the leading drops may fail */
	private void install(Connection conn) throws SQLException {
		StringBuilder stmtText = new StringBuilder();
		try (Statement stmt = conn.createStatement()) {
			// The script is cut into statements at lines holding only "/", and each block is
			// executed as one statement; "show errors;" lines are SQL*Plus commands, which JDBC
			// cannot run, so they are skipped.
			for (String line : PLSQLPackageDDLString.getDDLString().split("\n")) {
				if (line.trim().equals("show errors;"))
					continue;
				if (!line.trim().equals("/")) {
					stmtText.append(line).append('\n');
					continue;
				}
				String sql = stmtText.toString().trim();
				stmtText.setLength(0);
				try {
					stmt.execute(sql);
				} catch (SQLException e) {
					// Only a failing statement that contains "drop " is tolerated, so dropping
					// objects that do not exist yet does not stop a first install; any other error
					// aborts the install and reaches the caller.
					if (!sql.toLowerCase().contains("drop "))
						throw e;
				}
			}
		}
	}

	/** rows {source column, O2O|O2M, determined column} of the table OWNER.TABLE */
	public ArrayList<String[]> calculateRelationships(Connection conn, String table, String project, Schema schema)
			throws SQLException {
		String owner = SQLOperations.getUserFromTableName(table);
		String tbl = table;
		// Without an "OWNER." prefix the connection's own schema is used; with one, the part after
		// the prefix and its dot is kept as the table name.
		if (owner == null || owner.isEmpty())
			owner = SQLOperations.getOwner(conn);
		else
			tbl = table.substring(owner.length() + 1);
		AnalysisLogger.logDebug(progressIndicatorName + " autoav.findhier_tf " + owner + "." + tbl + " (" + project + ")");
		ArrayList<String[]> res = new ArrayList<String[]>();
		// At most two attempts are made: the first failure is counted and triggers install
		// followed by a retry, and a second failure is counted and rethrown.
		for (int attempt = 0; attempt < 2; attempt++) {
			try (PreparedStatement ps = conn.prepareStatement(QUERY)) {
				ps.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(owner));
				ps.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(tbl));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						res.add(new String[] { rs.getString(1), rs.getString(2).trim(), rs.getString(3) });
				}
				return res;
			} catch (SQLException e) {
				plsqlErrorCounter++;
				if (attempt > 0)
					throw e;
				AnalysisLogger.log("installing the AUTOAV package: " + e.getMessage());
				install(conn);
			}
		}
		return res;
	}

	private int id(String name) {
		if (name == null)
			return -1;
		// Index 0 is skipped because names is numbered from 1. Quotes are removed from the stored
		// names but not from the argument, which is why getCD(String) strips them before calling.
		for (int i = 1; i < names.length; i++)
			if (names[i] != null && names[i].replace("\"", "").equals(name))
				return i;
		return -1;
	}

	/** o2m[i][j] stays true unless a row says column i determines column j; O2O rows link the o2o chains */
	public void fillClassValues(ArrayList<String[]> rows, String[] names, long[] cd) {
		this.names = names;
		this.cd = cd;
		int nf = names.length - 1;
		o2m = new boolean[nf + 1][nf + 1];
		o2o = new int[nf + 1];
		for (int i = 1; i <= nf; i++)
			for (int j = 1; j <= nf; j++)
				o2m[i][j] = i != j;
		for (String[] row : rows) {
			int src = id(row[0]);
			int tgt = id(row[2]);
			if (src < 0 || tgt < 0)
				continue;
			o2m[src][tgt] = false;
			if ("O2O".equals(row[1])) {
				o2m[tgt][src] = false;
				// o2o[a] keeps the nearest partner above a: O2O rows linking 2-5 and then 2-3
				// leave o2o[2] = 3.
				int a = Math.min(src, tgt), b = Math.max(src, tgt);
				if (o2o[a] == 0 || o2o[a] > b)
					o2o[a] = b;
			}
		}
	}

	public String getProjectName() {
		return projectName;
	}

	public int getPlsqlErrorCounter() {
		return plsqlErrorCounter;
	}

	public void setProgressIndicatorName(String progressIndicatorName) {
		this.progressIndicatorName = progressIndicatorName;
	}

	public boolean[][] getO2m() {
		return o2m;
	}

	public int[] getO2o() {
		return o2o;
	}

	public long getCD(int colId) {
		// Returns -1 before fillClassValues has run and for unknown names, since id gives -1 for
		// those.
		return cd == null || colId < 0 || colId >= cd.length ? -1 : cd[colId];
	}

	public long getCD(String colName) {
		return names == null ? -1 : getCD(id(colName.replace("\"", "")));
	}
}
