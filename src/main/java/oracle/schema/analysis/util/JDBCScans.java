/*
 * Lists the tables and views, primary keys and foreign-key pairs of an Oracle schema, using the
 * dictionary views and JDBC DatabaseMetaData. The Connection overloads and the overloads without a
 * schema only fetch the metadata or the connection's current schema, then pass on to the
 * four-argument forms. Returned names are wrapped by addDoubleQuoteForOracle, and quotes are
 * stripped before values are bound or passed to metadata calls.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;

public class JDBCScans {

	public static ArrayList<String> getTableByPattern(Connection conn, String schema,
			String pattern) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTableByPattern(schema, dbMetaData, pattern);
	}
	
	public static ArrayList<String> getTableByPattern(Connection conn, String pattern) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		String schema = conn.getSchema();
		return getTableByPattern(schema, dbMetaData, pattern);
	}

	public static ArrayList<String> getTableByPattern(DatabaseMetaData dbMetaData, String pattern) throws SQLException {
		String schema = dbMetaData.getConnection().getSchema();
		return getTableByPattern(schema, dbMetaData, pattern);
	}

	public static ArrayList<String> getTableByPattern(String schema,
			DatabaseMetaData dbMetaData, String pattern) throws SQLException {
		// A null pattern matches every name through LIKE.
		if (pattern == null) pattern = "%";
		ArrayList<String> list = new ArrayList<String>();
		// valid tables and views of the schema matching the pattern with more than one column
		String query = "select TABLE_NAME from  "
				+ "ALL_TAB_COLUMNS ,"
				+ "ALL_OBJECTS  "
				+ "where ALL_OBJECTS.OWNER=? "
				+ "and ALL_TAB_COLUMNS.OWNER=? "
				+ "and TABLE_NAME=OBJECT_NAME and  (OBJECT_TYPE = 'VIEW' or OBJECT_TYPE = 'TABLE') and "
				+ "STATUS<>'INVALID' and TABLE_NAME like ? "
				+ "group by TABLE_NAME having count(*)>1";
		// A pattern with parentheses, such as EMP(ID), is first checked as a quoted name; if
		// sanitizing rejects it, the text from the first '(' is cut off, leaving EMP.
		if (pattern.contains(")") && pattern.contains("(")) {
			String res = SQLOperations.sanitizeSimpleSqlName(dbMetaData.getConnection(), SQLOperations.addDoubleQuoteForOracle(pattern));
			if (res == null || res.isEmpty()) {
				pattern = pattern.substring(0,pattern.indexOf("("));
			}
		}
		// A quoted pattern is treated as one exact name: it is sanitized, then kept only if
		// getColumns returns at least two rows, the same two-column rule the query applies.
		if (pattern.startsWith("\"") || pattern.endsWith("\"")) {
			if (!pattern.isEmpty()) {
				pattern = SQLOperations.sanitizeSimpleSqlName(dbMetaData.getConnection(), SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern != null && !pattern.isEmpty()) {
					try (ResultSet crs = dbMetaData.getColumns(
							null, schema, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null);) {
						// Reading two rows is enough to prove two columns without scanning the
						// rest.
						if (crs.next() && (crs.next())) {
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						} else {
							AnalysisLogger.log("Removed table " + pattern +", has less then 2 columns");					
						}
					}
				}
			}
		}	
		else {
			// The schema is bound to both owner placeholders, so the join pairs only columns and
			// objects of that owner. Grouping by name with count(*)>1 drops single-column objects.
			try (PreparedStatement preparedStatement = dbMetaData.getConnection().prepareStatement(query,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				preparedStatement.setString(1, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(2, SQLOperations.removeDoubleQuoteForPrepareStatement(schema));
				preparedStatement.setString(3, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern));
				try (ResultSet rs = preparedStatement.executeQuery();) {
					while (rs.next()) {
						String tableName = rs.getString(1);
						list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
					}
				}
			} 
		}
		return list;
	}
	
	//Old version
	public static ArrayList<String> getTableByPatternOld(String schema,DatabaseMetaData dbMetaData, String pattern) throws SQLException {
		// Lists only objects of type TABLE through getTables, skips names containing '$' or
		// starting with SYS_ or ORA_, and applies the two-column test to each table.
		String[] types = { "TABLE" };
		if (pattern == null) pattern = "%";
		ArrayList<String> list = new ArrayList<String>();
		if (!pattern.startsWith("\"") && !pattern.endsWith("\"")) {
			try (ResultSet rs = dbMetaData.getTables(null, schema, pattern, types);) {
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					if (tableName.contains("$") || tableName.startsWith("SYS_") || tableName.startsWith("ORA_")) {
						continue;
					}
					try (ResultSet crs= dbMetaData.getColumns(null, schema, tableName, null);) {
						if (crs.next() && (crs.next())) {
							list.add(SQLOperations.addDoubleQuoteForOracle(tableName));
						} else {
							// A wildcard can drop many tables, so a removal is logged only for a
							// literal pattern.
							if (!pattern.contains("%")) {
								AnalysisLogger.log("Removed table " + tableName +
										", has less then 2 columns");
							}
						}
					}
				}
			}
		}
		else {
			if (!pattern.isEmpty()) {
				pattern = SQLOperations.sanitizeSimpleSqlName(dbMetaData.getConnection(), SQLOperations.addDoubleQuoteForOracle(pattern));
				if (pattern != null && !pattern.isEmpty()) {
					try (ResultSet crs =dbMetaData.getColumns(
							null, schema, SQLOperations.removeDoubleQuoteForPrepareStatement(pattern), null);) {
						if (crs.next() && (crs.next())) {
							list.add(SQLOperations.addDoubleQuoteForOracle(pattern));
						} else {
							AnalysisLogger.log("Removed table " + pattern +", has less then 2 columns");					
						}
					}
				}
			}
		}	
		return list;
	}	
	
	public static String getTablePrimaryKeys(String schema, Connection conn,
			String tableName) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTablePrimaryKeys(schema, dbMetaData, tableName);
	}

	public static String getTablePrimaryKeys(String schema,
			DatabaseMetaData dbMetaData, String tableName) throws SQLException {
		// Only the first key column is returned, because the loop breaks after one row. JDBC
		// orders getPrimaryKeys rows by COLUMN_NAME, so for a composite key this is the
		// alphabetically first column. An empty string means no key was found.
		String pKName = "";
		try (ResultSet rset = dbMetaData.getPrimaryKeys(null, schema,
				tableName);) {
			while (rset.next()) {
				pKName = rset.getString("COLUMN_NAME");
				AnalysisLogger.log("Constraint PK=" + pKName + "."+ tableName);
				break;
			}
		}
		return pKName;
	}

	public static ArrayList<String> getTableConstraints(String schema, Connection conn,
			ArrayList<String> tableList) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		return getTableConstraints(schema, dbMetaData, tableList);
	}
	
	public static ArrayList<String> getTableConstraints(String schema,
			DatabaseMetaData dbMetaData, ArrayList<String> tableList) throws SQLException {
		// One entry is built for each foreign-key column. For example, EMP with DEPTNO referencing
		// DEPT.DEPTNO gives EMP."DEPTNO"="DEPT"."DEPTNO", with the table name used as passed.
		ArrayList<String> list = new ArrayList<String>();
		for(String name:tableList){
			try (ResultSet rset = dbMetaData.getImportedKeys(null, schema,
					name);) {
				while (rset.next()) {
					String column_name = SQLOperations.addDoubleQuoteForOracle(rset.getString("FKCOLUMN_NAME"));
					String pk_table =  SQLOperations.addDoubleQuoteForOracle(rset.getString("PKTABLE_NAME"));
					String pk_column =  SQLOperations.addDoubleQuoteForOracle(rset.getString("PKCOLUMN_NAME"));
					String pk_schema =  rset.getString("PKTABLE_SCHEM");
					String constraint_name = rset.getString("FK_NAME");
					AnalysisLogger.log("Constraint=" + column_name + " ==> "
							+ pk_column + "(TBL:" + pk_table + ")"+"(:" + constraint_name + ")");
					list.add(name+"."+column_name+"="+pk_table+"."+pk_column);
				}
			}    catch (SQLException e) {
				// Errors are logged for each table and the loop continues, so one failing table
				// does not lose the other tables' constraints.
				AnalysisLogger.log("SQLException at getTableConstraints:"+e.getMessage());
			}    catch (Exception e) {
				AnalysisLogger.log("Exception at getTableConstraints:"+e.getMessage());
			}
		}
		return list;
	}

}
