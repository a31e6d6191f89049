/*
 * Renders the result of a cube analysis as a Graphviz DOT digraph: one HTML-table node per
 * dimension table and for the fact table, one edge per join, and a "Statistics" node summarising
 * the schema scan. The constructor records a few connection facts (URL without the user part,
 * local host, a transfer timing), and `toString` then builds the whole graph from `autoCubeData`,
 * `data` and `savedMatchedList`. Node ports and edge endpoints meet through `columnsPort`, which
 * gives each column name one port id for the life of the instance. The static methods write DOT
 * text to a file under the Graphviz directory. All of it is gated by `generateDotData`; when that
 * is false the constructor leaves every field unset and each entry point returns early.
 */
package oracle.analysis.relational;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

public class CubeToDot {
	/**
	 * Taken from the environment; used only to build the default Graphviz directory path below.
	 */
	static private String user = System.getenv("USER") ;
	/**
	 * Counter shared by every instance and by the static methods; it is printed as the "PLSQL
	 * Errors" row of the statistics node.
	 */
	public static int plsqlErrors = 0;
	/**
	 * Path of the single file that `displyInBrowser` overwrites: the directory from GRAPHVIZ_HOME
	 * (default /scratch/<user>/GraphvizOnline) plus "/g". `toUserFile` writes next to it, and the
	 * string is also the lock for writes.
	 */
	private final static String gFileName = 
			PropEnv.getPropEnv("GRAPHVIZ_HOME", "/scratch/"+user+"/GraphvizOnline")+"/g" ;
	private final static boolean usePLSQLDEBUG = PropEnv.getPropEnv("usePLSQLDEBUG", false) ;
	/**
	 * Defaults to the value of usePLSQLDEBUG, so turning on PL/SQL debugging also turns on DOT
	 * output unless generateDotData is set on its own.
	 */
	private final static boolean generateDotData = PropEnv.getPropEnv("generateDotData", usePLSQLDEBUG) ;

	private AutoCubeData autoCubeData ;
	private SchemaBrowseData data ;
	/**
	 * Join strings ("table.column=table.column" in quoted form) that become extra arrows and
	 * decide which dimension columns get their own row.
	 */
	private ArrayList<String> savedMatchedList ;
	private String executingHost = "" ;
	/**
	 * Column name to DOT port id; filled lazily by `uniqueDotId`.
	 */
	private HashMap<String, String> columnsPort ;
	/**
	 * Each table row is built as trtdbgcolor + fill color + bsdq + text + tdtr; `dotTable` adds a
	 * port attribute between the color and the text.
	 */
	private static final String trtdbgcolor = "  <tr><td bgcolor=\"" ;
	private static final String tdtr = "</td></tr>\n" ;
	private static final String bsdq = "\" >" ;

	/**
	 * Measured once in the constructor and shown only in the statistics tooltip.
	 */
	private long oneMBTransferTimeMS = 0 ;
	private String url ;
	
	public CubeToDot(AutoCubeData ds, SchemaBrowseData bfd, ArrayList<String> savedMatchedList) {
		// Returning here leaves `data`, `autoCubeData` and `columnsPort` null, so every instance
		// method must also check the flag before touching them, as `toString` does.
		if(!generateDotData) return ;
		autoCubeData = ds ;
		data = bfd ;
		this.savedMatchedList = savedMatchedList ;
		// The connection is borrowed only to time a transfer and read the URL; it is handed back
		// at the return call below whether or not `getURL` throws.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection() ;
		oneMBTransferTimeMS = SQLOperations.get10KR100BSizeTimeMS(p.getValue()) ;
		try {
			url = p.getKey().getMetaData().getURL() ;
			// strip the user part between the last ':' and '@'
			if(!url.contains(":@")) {
				int er = url.indexOf("@");
				int sr = url.substring(0, er).lastIndexOf(":");
				url = url.substring(0, sr+1) + url.substring(er) ;
			}
		} catch (SQLException e) {
			AnalysisLogger.log("Exception while trying to get url:"+e.getMessage());
		}
		data.returnExclusiveConnection(p) ;
		
		try {
			// Shown as "Java Host" in the statistics tooltip; on failure it stays "".
			executingHost = InetAddress.getLocalHost().getCanonicalHostName() ;
		} catch (UnknownHostException e) {
			AnalysisLogger.log("Exception while trying to get host name:"+e.getMessage());
		} 
		// A new map for each instance, so port ids are stable within one rendering only.
		columnsPort = new HashMap<String, String>();
	}
	
	/**
	 * Builds the graph in a fixed order: header, dimension nodes, fact node, statistics node,
	 * hierarchy arrows, then join arrows, then the closing brace. Returns null when DOT output is
	 * disabled.
	 */
	@Override
	public String toString() {
		if(!generateDotData) return null ;
		String cube = "digraph {\n"
				+ "    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n"
				+ "    rankdir=LR;\n"
				;
		// Deduplicated join strings; each becomes one arrow at the end.
		ArrayList<String> joinList = new ArrayList<String>();
		// Keyed by dimension table, so a table reached by several dimensions is drawn once;
		// putIfAbsent keeps the node built for the first of them.
		HashMap<String, String> cubeLabels =new HashMap<String, String>();
		if (autoCubeData.autoCubeDimList != null) {
			for (AutoCubeDim autoCubeDim : autoCubeData.autoCubeDimList) {
				if(autoCubeDim == null) continue ;
				ArrayList<String> headerText = autoCubeDim.headerText ;
				String join = autoCubeDim.getDimJoin() ; 
				String dimTableName = JoinString.getTable2(join);
				String col = "green" ;
				// This color is passed as the key color, so nearly unique columns of a dimension
				// that has a parent column show cyan instead of green.
				if(autoCubeDim.parentColumnId != 0) col = "cyan" ;
				cubeLabels.putIfAbsent(dimTableName, dotTable(
								dimTableName
								, autoCubeDim.headerText
								, autoCubeDim.dimGenColumns.get(1)
								, autoCubeDim.isConstarain ? "aquamarine" : "greenyellow"
								, false
								, col
								, autoCubeDim.toString()
								)) ;
				if(!joinList.contains(join)) joinList.add(join);
				// Adds self-joins between consecutive hierarchy columns of the dimension table.
				// The returned last column name is ignored here.
				hierarchyJoinAdd(joinList, autoCubeDim.dimGenColumns.get(1), headerText, dimTableName);
			}

			// HashMap iteration order decides the node order in the output, not the order of
			// autoCubeDimList.
			for(String tableDotLabel: cubeLabels.values()) {
				cube += tableDotLabel ;
			}
		}
		String factTableName = autoCubeData.getTableName() ;
		// At this point joinList holds only the dimension joins; the savedMatchedList entries are
		// appended later, so they do not suppress fact hover lines.
		String onHover = createFactHoverString(factTableName, autoCubeData.headerText, autoCubeData.dimGenColumns.get(0), joinList) ;
		cube += dotTable(factTableName
					, autoCubeData.headerText
					, autoCubeData.dimGenColumns.get(0)
					, "yellow"
					, true
					, "red"
					, onHover
					) ;
		String arrows = "";
		// Starts at 1, so the first fact hierarchy is drawn in "lightcoral". The index wraps with
		// modulo 8, so the eighth one uses index 8 % 8 = 0, "lawngreen".
		int ind = 1 ;
		String[] colorList= {
				 "lawngreen"
				,"lightcoral"
				,"navy"
				,"plum"
				,"purple"
				,"violetred3"
				,"seagreen"
				,"yellow4"
		} ;
		for(ArrayList<Integer> hier : autoCubeData.dimGenColumns) {
			// The identity test skips the first list, which `dotTable` already used for the fact's
			// own columns, along with null and empty hierarchies.
			if(hier == autoCubeData.dimGenColumns.get(0) || hier == null || hier.size() == 0) continue ;
			arrows += 
					hierarchyJoinAdd(
							hier
							, autoCubeData.headerText
							, autoCubeData.getTableName()
							, colorList[ind++%colorList.length]
							) ;
		}		

		String onHoverStatistics = hoverStatistics() ;
		// The statistics node is static text and does not depend on the arrows that follow.
		cube += analyzedInfoStatistics(data, onHoverStatistics) ;
		// Saved matches are merged after the fact hover has been computed, and only if they are
		// not already present.
		for(String str: savedMatchedList) {
			if(!joinList.contains(str)) {
				joinList.add(str);
			}
		}
		
		// Hierarchy arrows come first and keep their assigned colors; joinToArrow gets "" for the
		// joins, so it picks their colors itself.
		cube += arrows ;
		for(String str: joinList) {
			cube += joinToArrow(str, "") ;
		}
		cube += "}\n";
		
		return cube;
	}
	
	/**
	 * One "label: value" line per setting, labels padded to a common width; the URL goes on its
	 * own line after the transfer time.
	 */
	private String hoverStatistics() {
		String onHoverStatistics = "" ;
		onHoverStatistics += "Java Host           :"+executingHost +"\n";
		onHoverStatistics += "1MBTransferMS       :"+oneMBTransferTimeMS +"\n"+url +"\n";
		onHoverStatistics += "usePLSQL4O2M        :"+GlobalEnv.usePLSQL4O2M +"\n";
		onHoverStatistics += "usePLSQL4O2MDEBUG   :"+GlobalEnv.usePLSQL4O2MDEBUG +"\n";
		onHoverStatistics += "usePLSQL4FKPK       :"+GlobalEnv.usePLSQL4FKPK +"\n";
		onHoverStatistics += "usePLSQL4FKPKDEBUG  :"+GlobalEnv.usePLSQL4FKPKDEBUG +"\n";
		onHoverStatistics += "Accuracy            :"+data.getAccuracy() +"\n";
		onHoverStatistics += "FactDimRatio        :"+data.getFactDimRatio() +"\n";
		onHoverStatistics += "DimAlwaysAllowedRows:"+data.getDimAlwaysAllowedRows() +"\n";
		return onHoverStatistics;
	}

	/**
	 * For column ids [a, b, c] it adds "T"."A"="T"."B" and "T"."B"="T"."C" if they are not already
	 * present, then returns the name of c. An empty list adds nothing and returns null. These are
	 * self-joins, so joinToArrow later draws them blue.
	 */
	private String hierarchyJoinAdd(ArrayList<String> joinList, ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, String tableName) {
		String last = null ;
		for(int cId: dimGenColumns) {
			if(last != null) {
				String tmp = SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(last)
				+"="
				+SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				if(!joinList.contains(tmp)) {
					joinList.add(tmp);					
				}
			}
			last =  headerText.get(cId) ;
		}
		return last ;
	}
	/**
	 * Builds the same consecutive self-join pairs as the overload above, but turns each one
	 * straight into arrow text in the given color instead of collecting it. An empty or
	 * single-column list yields "".
	 */
	private String hierarchyJoinAdd(ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, String tableName, String color) {
		String last = null ;
		String str = "" ;
		for(int cId: dimGenColumns) {
			if(last != null) {
				String tmp = SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(last)
				+"="
				+SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				str += joinToArrow(tmp, color) ;
			}
			last =  headerText.get(cId) ;
		}
		return str ;
	}
	/**
	 * For each fact column that is not in the hierarchy list, not blank, not the left column of
	 * any join and has an FK record, it writes lines explaining why no join was found. `cId` is
	 * the column's position in headerText and is used directly as an index into data.fk.
	 */
	private String createFactHoverString(
				String factTableName
			, ArrayList<String> headerText
			, ArrayList<Integer> arrayList
			, ArrayList<String> joinList
			) {
		int cId = -1 ;
		String onHover = "" ;
		for (String columnName: headerText) {
			cId++ ;
			// cId is autoboxed, so contains matches the Integer ids in the list.
			if(arrayList.contains(cId)) continue ; 
			if(columnName == null || columnName.isEmpty()) continue ; 
			boolean skip = false ;
			for(String join: joinList) {
				if(join == null || join.isEmpty()) continue ; 
				String colName = JoinString.getColumn1(join) ;
				// Join strings carry Oracle double quotes, so they are stripped before comparing
				// with the bare header name.
				if(columnName.equals(colName.replace("\"", ""))) {
					skip = true ;
					break ;
				}
			}
			if(skip) continue ;
			// Columns past the end of data.fk, or without an FK record, get no explanation.
			if(cId >= data.fk.length ||data.fk[cId] == null) continue ;
			String vocabTableMatch = data.findBestProbableTableMatch(columnName, factTableName) ;
			
			// 0 means an empty column; -1 (counts unknown) is not 0, so it falls into the
			// competitor branches.
			long cd = getTableColumnDistinctCount(factTableName, columnName) ;
			if(cd == 0) onHover += (columnName+" has no values\n") ;
			else if(data.fk[cId].FKCompetitors == 0) {
				onHover += (columnName+" had no matching columns that contaied the same values\n") ;
			} else {
				onHover += (columnName + " has "+ data.fk[cId].FKCompetitors + " columns with similar members but names do not imply relatioship\n") ;
			}
			if(!vocabTableMatch.isEmpty()) {
				onHover += (vocabTableMatch +" should have matched "+ columnName + " but it does not matcth content\n")   ;
			}
		}
		return onHover ;
	}

	/**
	 * Splits the join into its two sides, looks up the FK record of the left column and the PK
	 * record of the right (a negative id leaves them null), and builds the tooltip, color, pen
	 * width and style. A non-empty color from the caller is kept as is.
	 */
	private String joinToArrow(String join, String color) {
		String onHover = "" ;
		String table1 = JoinString.getTable1(join) ;
		String column1 = JoinString.getColumn1(join) ;
		String table2 = JoinString.getTable2(join) ;
		String column2 = JoinString.getColumn2(join) ;
		int fKCId = data.findFKId(table1, column1) ;
		int pKCId = data.findpKId(table2, column2) ;
		FK fk = null ;
		if(fKCId >= 0) fk = data.fk[fKCId] ;
		PK pk = null ;
		if(pKCId >= 0) pk = data.pk[pKCId] ;
		// For a self-join the match is table1 itself, which equals table2, so no "better name"
		// line is added.
		String vocabTableMatch = table1.equals(table2) ? table1 : data.findBestProbableTableMatch(column1, table1) ;
		
		if(!vocabTableMatch.isEmpty() && !vocabTableMatch.equals(table2)) {
			onHover += vocabTableMatch+" looks like a better name but it does not match "+table1+"."+column1+" contents";
		}
		long cd1 = getTableColumnDistinctCount(table1, column1) ;
		long cd2 = getTableColumnDistinctCount(table2, column2) ;
		// equal distinct counts only mean one-to-one if column1 is also unique per row
		if(cd1 == cd2) {
			long rc1 = getTableColumnDistinctCount(table1, "*") ;
			if(rc1 != cd1) cd1-- ;
		}
		
		// -1 turns off the double-headed arrow for tables in skipNames, because generateArrowStr
		// requires colDistinct1 >= 0.
		if(data.skipNames.contains(table1)) cd1 = -1 ;
			
		String penwidth = "1" ;
		String style = "" ;
		if(!onHover.isEmpty()) style = " style=dashed " ;
		// Adds the candidate PK list from joinHover after any naming note.
		onHover += joinHover(table1, column1, table2, column2) ;
		penwidth = "1" ;
		style = " style=dashed " ;
		if(color == null || color.isEmpty()) {
			// Self-joins (hierarchy links) are always blue whatever their FK/PK records say.
			if(table1.equals(table2)) {
				color = "blue" ;
				penwidth = "1" ;
			}
			else {
				color = "black" ;
				// Only joins found in constrainsList are drawn solid; all others stay dashed.
				if(isConstraint(join)) style = " style=solid " ;
				if(GlobalEnv.usePLSQL4FKPK) {
					if(fk != null && fk.idByPLSQL && pk != null && pk.idByPLSQL) onHover += "Id by PLSQL\n" ;
					if(fk != null && fk.idByBloom && pk != null && pk.idByBloom) onHover += "Id by Bloom\n" ;
					if(isConstraint(join))onHover += "Id by Constraint\n" ;
					// In PL/SQL mode, red marks a join where either side exists but was not
					// identified by PL/SQL.
					if((fk != null && !fk.idByPLSQL) || (pk != null && !pk.idByPLSQL)) color = "red" ;
					if(GlobalEnv.usePLSQL4FKPKDEBUG) {
						int cId=autoCubeData.headerText.indexOf(column1) ;
						// In debug mode a join whose left column is flagged as a cube measure is
						// drawn deeppink and dotted; the bounds check keeps the lookup inside the
						// measure array.
						if(
								(cId > 0 && cId < autoCubeData.measure.length) 
								&& autoCubeData.measure[cId]
								) {
							color = "deeppink" ;
							style = " style=dotted " ;
							onHover += "java Id as measure" ;
						}
						// A thick arrow marks a side found by the Bloom filter but not by PL/SQL.
						if((fk != null && !fk.idByPLSQL && fk.idByBloom) 
								|| (pk != null && !pk.idByPLSQL && pk.idByBloom)
								)
							penwidth = "3" ;
					}
				} else if((fk != null && !fk.idByBloom) || (pk != null && !pk.idByBloom)) color = "red" ;
			}
		}
		return generateArrowStr(join, color, penwidth, style, onHover, cd1, cd2) ;
	}

	/**
	 * Emits one DOT edge such as `T1:Ax -> T2:Ay[color="black" ,penwidth="1" ...]`. Column names
	 * are unquoted and passed through uniqueDotId, so they resolve to the same port ids that
	 * dotTable gave those names. The tooltip text is escaped because it sits inside a quoted
	 * attribute.
	 */
	private String generateArrowStr(String join, String color, String penwidth, String style, String onHover, long colDistinct1, long colDistinct2) {
		String head = " -> " ;
		String table1 = JoinString.getTable1(join) ;
		String column1 = uniqueDotId(JoinString.getColumn1(join).replace("\"", "")) ;
		String table2 = JoinString.getTable2(join) ;
		String column2 = uniqueDotId(JoinString.getColumn2(join).replace("\"", "")) ;
		
		StringBuilder sb = new StringBuilder() ;
		sb.append(table1).append(":").append(column1)
		.append(head)
		.append(table2).append(":").append(column2)
		.append("[color=\"").append(color).append("\" ,penwidth=\"").append(penwidth).append("\" ").append(arrowLable(table1, column1))
		;
		// Equal, known distinct counts on both sides draw a double-headed arrow.
		if(colDistinct1 >= 0 && colDistinct1 == colDistinct2) {
			sb.append("dir=\"both\"") ;
		}
		sb.append(style) ;
		if (onHover != null && !onHover.isEmpty()) {
			sb.append(" ,tooltip=\""+escapeDoubleQuotes(onHover)+"\"");
		}
		sb.append("]\n");
		return sb.toString() ;
	}
	
	/**
	 * Backslash-escapes double quotes so the text can sit inside a quoted DOT attribute.
	 */
	private String escapeDoubleQuotes(String s) {
		return s.replace("\"", "\\\"") ;
	}

	/**
	 * Exact string match against the constraint joins; returns false when data or the list is
	 * null.
	 */
	private boolean isConstraint(String join) {
		if(
				data != null
				&& data.constrainsList != null 
				&& data.constrainsList.contains(join)
				) {
			return true ;
		}
		return false;
	}

	/**
	 * Each set bit in the FK's mask is an index into data.pk, one candidate primary key. Match
	 * accuracy is hits[bit] * 100 / the last hits entry, which holds the row count. Example: 45 of
	 * 50 gives "PKCOL.TABLE (90.00%)". Without hits it shows 100%. A leading "*" marks the PK this
	 * join actually targets. Returns "" when there is no FK record or no mask.
	 */
	private String joinHover(String fKTableName, String fKColumnName, String table2, String column2) {
		String hover = "" ;
		int fKCId = data.findFKId(fKTableName, fKColumnName) ;
		if(fKCId < 0) return "" ;
		FK fk = data.fk[fKCId] ;
		long[] mask = fk.FKMasks ;
		long[] hits = fk.hits ;
		if(mask == null) return "" ;
		int bit = -1 ;
		while((bit = BloomFilter.nextBitLocation(mask, bit)) != -1) {
			PK pk = data.pk[bit] ;
			double accuracy = 100 ;
			if(fk.hits != null) {
				long rowCount = hits[hits.length-1] ;
				accuracy = hits[bit] * 100.0 / rowCount ;
			}
			if(pk.PKColumnName.equals(column2) && pk.PKTableName.equals(table2)) {
				hover += "*" ;
			}
			hover += 
					pk.PKColumnName
					+ "." 
					+ pk.PKTableName.replace("\"", "") 
					+ " ("+String.format("%.2f", accuracy)+"%)" 
					+ "\n"
					;
			
		}
		return hover;
	}

	private String arrowColor(String tableName, String colName) {
		if(tableName == null || !tableName.equals(data.factTableName.get(0))) return "" ;
		int red = 0 ;
		int fKId = data.findFKId(tableName, colName) ;
		if(fKId >= 0) {
			FK fk = data.fk[fKId] ;
			int bitCount = 0 ;
			if(fk.FKMasks != null) {
				for ( long m: fk.FKMasks) bitCount+=Long.bitCount(m) ;
			}
			red = (bitCount-1)*4+(int)(fk.FKGrade * 255) ;
			if(red > 255) red = 255 ;
		}
		
		String rgb = "#"+Integer.toHexString(red)+"0000" ;
		return rgb;
	}
	
	/**
	 * Only for the table equal to data.factTableName. The label shows the FK competitor count and
	 * the grade cut to three decimals, for example grade 0.98765 becomes (int)987.65 = 987, then
	 * 0.987.
	 */
	private String arrowLable(String tableName, String colName) {
		if(tableName == null || !tableName.equals(data.factTableName)) return "" ;
		String lable ;
		int fKId = data.findFKId(tableName, colName) ;
		lable = ",label=\""
				+data.fk[fKId].FKCompetitors
				+" : "
				+((int)(data.fk[fKId].FKGrade * 1000))/1000.0
				+"\" " 
				;
		return lable ;
	}
	
	/**
	 * The names and counts arrays are parallel. The search starts at index 1, so index 0 is never
	 * matched by name. The last count is the table's row count, returned for "*" when no column
	 * has that name. Returns -1 for blank input, unknown tables or unknown columns.
	 */
	private long getTableColumnDistinctCount(String table, String column) {
		if(table == null || table.isEmpty()) return -1 ;
		if(column == null || column.isEmpty()) return -1 ;
		String[] columns = data.getTableColumnNames(table) ;
		long[] counts = data.columnDistinctCounts.get(table) ;
		if(counts == null || columns == null) return -1 ;
		for(int cId = 1; cId < columns.length; cId++) {
			if(columns[cId] == null) continue ;
			if(columns[cId].equals(column)) return counts[cId] ;
		}
		// the last entry holds the row count
		if(column.equals("*")) return counts[counts.length-1] ;
		return -1;
	}

	private int getTableColumnId(String table, String column) {
		String[] columns = data.getTableColumnNames(table) ;
		for(int cId = 1; cId < columns.length; cId++) {
			if(columns[cId].equals(column)) return cId ;
		}
		return -1;
	}

	/**
	 * Builds the "Statistics" node as an HTML table label. The title uses the connection's schema
	 * and falls back to data.userid if getSchema throws. The totals are summed while holding each
	 * map's lock, and the timings are stored in nanoseconds but shown in whole seconds
	 * (2,500,000,000 ns gives 2). Returns null when DOT output is disabled.
	 */
	public static String analyzedInfoStatistics(SchemaBrowseData data, String onHover) {
		if(!generateDotData) return null ;
		int totalTables = data.tableNameList.size() ;
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection() ;
		String tableName = data.factTableName.get(0)+"@"+data.userid+" Analysis Statistics" ;
		try {
			tableName = data.factTableName.get(0).replace("\"", "")+"@"+p.getKey().getSchema() +" Analysis Statistics" ;
		} catch (SQLException e) {
		}
		data.returnExclusiveConnection(p);
		long totalRows = 0 ;
		synchronized (data.rowCounts) {
			for(long rows: data.rowCounts.values()) {
				totalRows += rows ;
			}
		}
		int totalColumns = 0 ;
		synchronized (data.columnNames) {
			for(String[] cols: data.columnNames.values()) {
				totalColumns += cols.length ;
			}
		}
		long totalDistincts = 0 ;
		synchronized (data.columnDistinctCounts) {
			for(long[] vals: data.columnDistinctCounts.values()) {
				totalDistincts +=sum(vals) ;
			}
		}
		int scannedTables = data.scannedTables.get() ;
		int factAnalyzed = data.factAnalyzed.get() ;
		int dimAnalyzed = data.dimAnalyzed.get() ;
		int failedCDQueryCount = data.failedCDQueryCount.get() ;
		int failedDQueryCount = data.failedDQueryCount.get() ;
		
		long totalBestCandidateForPKInTable = data.timings.totalBestCandidateForPKInTable/1000000000;
		long queryBestCandidateForPKInTable = data.timings.queryBestCandidateForPKInTable/1000000000;
		long totalCheckFKColumnWithBloomFilter = data.timings.totalCheckFKColumnWithBloomFilter/1000000000;
		long queryCheckFKColumnWithBloomFilter = data.timings.queryCheckFKColumnWithBloomFilter/1000000000;
		long totalLoadPKColumnToBloomFilter = data.timings.totalLoadPKColumnToBloomFilter/1000000000;
		long queryLoadPKColumnToBloomFilter = data.timings.queryLoadPKColumnToBloomFilter/1000000000;
		long totalJdbcReader = data.timings.totalJdbcReader/1000000000;
		long queryJdbcReader = data.timings.queryJdbcReader/1000000000;
		double accuracy = data.getAccuracy() ;
		
		int bFRows = 0;
		if( data != null && data.bf != null) {
			bFRows = data.bf.bloomLength();
		}

		StringBuilder cubeInfo = new StringBuilder(8*1024)
		.append("Statistics [label=<\n<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n")  
		.append("  <tr><td><i>").append(tableName).append("</i></td></tr>");
		String color ; 		

		color = "gray100" ;
		// Shown only when accuracy is not exactly 1; 0.95 is printed as "95%" in the default
		// locale format.
		if(accuracy != 1) cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Match Accuracy: ").append(NumberFormat.getNumberInstance().format(accuracy*100)).append("%").append(tdtr);  
		if(data.analyzeSnowFlake) cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analyze Snow Flake: ").append("%").append(tdtr);  
		
		color = "gray100" ;
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total/Scanned Tables: ").append(NumberFormat.getIntegerInstance().format(totalTables)+" / ").append(NumberFormat.getIntegerInstance().format(scannedTables)).append(tdtr);  
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total Rows/Columns: ").append(NumberFormat.getIntegerInstance().format(totalRows)+" / ").append(NumberFormat.getIntegerInstance().format(totalColumns)).append(tdtr);  
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total Distincts: ").append(NumberFormat.getIntegerInstance().format(totalDistincts)).append(tdtr);  
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("BloomFilter Columns/Rows: ").append(NumberFormat.getIntegerInstance().format(data.columnLoaded)+" / ").append(NumberFormat.getIntegerInstance().format(bFRows)).append(tdtr);  
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Facts/Dims Analyzed: ").append(NumberFormat.getIntegerInstance().format(factAnalyzed)+" / ").append(NumberFormat.getIntegerInstance().format(dimAnalyzed)).append(tdtr); 
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time jdbc : ").append(NumberFormat.getIntegerInstance().format(totalJdbcReader)+" / ").append(NumberFormat.getIntegerInstance().format(queryJdbcReader)).append(tdtr); 
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time BestCandidateForPKInTable : ").append(NumberFormat.getIntegerInstance().format(totalBestCandidateForPKInTable)+" / ").append(NumberFormat.getIntegerInstance().format(queryBestCandidateForPKInTable)).append(tdtr); 
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time CheckFKColumnWithBloomFilter : ").append(NumberFormat.getIntegerInstance().format(totalCheckFKColumnWithBloomFilter)+" / ").append(NumberFormat.getIntegerInstance().format(queryCheckFKColumnWithBloomFilter)).append(tdtr); 
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("total/rdb time LoadPKColumnToBloomFilter : ").append(NumberFormat.getIntegerInstance().format(totalLoadPKColumnToBloomFilter)+" / ").append(NumberFormat.getIntegerInstance().format(queryLoadPKColumnToBloomFilter)).append(tdtr); 
		
		// The failed-query row appears only when at least one Distinct or CD query failed.
		if(failedCDQueryCount > 0 || failedDQueryCount > 0)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Distnct/CD queries: ").append(NumberFormat.getIntegerInstance().format(failedDQueryCount)+" / ").append(NumberFormat.getIntegerInstance().format(failedCDQueryCount)).append(tdtr); 
		
		// Elapsed whole seconds since the analysis start, shown only when a start time was
		// recorded.
		if(data.startTimens != 0)
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Total Time: ").append((System.nanoTime()-data.startTimens)/1000000000).append(tdtr) ; 

		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis java version : ").append(JDBCAnalyzer.getVersion(false)).append(tdtr) ; 
		if(GlobalEnv.getUsePLSQL())
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis method : ").append("PLSQL "+PLSQLAVPackage.getVersion(PLSQLAVPackage.currentConn)).append(tdtr) ; 
		else 
			cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("Analysis method : ").append("JAVA").append(tdtr) ; 
		cubeInfo.append(trtdbgcolor).append(color).append(bsdq).append("PLSQL Errors : ").append(""+plsqlErrors).append(tdtr) ; 
		
		// The tooltip is attached as given; callers pass text without double quotes or an empty
		// string.
		if(onHover != null && !onHover.isEmpty()) {
			cubeInfo.append("</table>>").append(" tooltip=\"").append(onHover).append("\"").append(" ];\n");
		} else 
			cubeInfo.append("</table>>").append("];\n");

		return cubeInfo.toString() ;
	}

	/**
	 * Adds every entry of the array, including the trailing row count; null counts as 0.
	 */
	private static long sum(long[] vals) {
		if(vals == null) return 0 ;
		long total = 0 ;
		for(long l: vals) total += l ;
		return total ;
	}
	
	/**
	 * Quoted font colors handed out in turn to alias groups of fact columns; after ten groups they
	 * repeat.
	 */
	private static String[] aliasColors = {
			 "\"aquamarine\""
			,"\"brown\""
			,"\"crimson\""
			,"\"darkgreen\""
			,"\"deeppink\""
			,"\"goldenrod\""
			,"\"dimgrey\""
			,"\"green\""
			,"\"magenta\""
			,"\"orangered\""
	} ;
	/**
	 * Builds one table node. The title carries the fact's row count, or a dimension's count[0]
	 * when positive. A dimension lists the columns that saved joins point at, then its hierarchy
	 * columns. A fact lists every column not in the hierarchy. A dimension ends with a summary of
	 * its undrawn columns. Returns "" for a blank name or a table without counts.
	 */
	private String dotTable(
			String tableName
			, ArrayList<String> headerText
			, ArrayList<Integer> dimGenColumns
			, String color
			, boolean fact
			, String PKColor
			, String onHover
			) {
		if(tableName == null || tableName.isEmpty()) return "" ;
		// Indexed by alias base id; -1 means that group has no color yet.
		int[] aliasColorId = new int[autoCubeData.nf+1] ;
		for(int i=0; i<aliasColorId.length; i++) aliasColorId[i] = -1 ;
		int aliasNextColor = 0 ;

		
		String[] cols = data.getTableColumnNames(tableName) ;
		long[] count = data.columnDistinctCounts.get(tableName) ;
		// `ref` marks columns already drawn, so a column is not repeated across the loops.
		boolean[] ref = new boolean[cols.length] ;
		if(count == null)return "";
		// The last count entry is the row count, the same layout getTableColumnDistinctCount
		// relies on.
		long rows = count[count.length-1];
		long l = count[0] ;

		String cube = 
				tableName.replace("$", "")+" [label=<\n"
								+ "<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n"
								+ "  <tr><td><i>" + tableName 
								+ ((count[0] > 0 || fact)? " (" + (fact ? rows : count[0]) + ")" : "")
								+ "</i></td></tr>";


		if(dimGenColumns != null) {
			
			for(String join : savedMatchedList) {
				String table2 = JoinString.getTable2(join) ;
				String column2 = JoinString.getColumn2(join) ;
				// Joins store quoted table names, so this node's name is quoted before comparing,
				// ignoring case.
				if(table2.equalsIgnoreCase(SQLOperations.addDoubleQuoteForOracle(tableName))) {
					int cId = headerText.indexOf(column2.replace("\"", "")) ;
					if(cId < 0 || dimGenColumns.contains(cId) || ref[cId]) continue ;
					ref[cId] = true ;
					String c = color ;
					String name = headerText.get(cId) ;
					// nearly unique columns get the key color
					if(
							count[cId] >= (rows - 1)*0.99 
							) c = PKColor ;
					cube += trtdbgcolor+c+"\" port=\""+uniqueDotId(name)+"\">"+escapeXml(name)+" ("+count[cId]+")"+"</td></tr>\n";
				}
			}
			// Hierarchy columns are always drawn, even if a join loop already marked them.
			for(int cId: dimGenColumns) {
				ref[cId] = true ;
				String c = color ;
				String name = headerText.get(cId) ;
				if(
						count[cId] >= (rows - 1)*0.99 
						) c = PKColor ;
				cube += trtdbgcolor+c+"\" port=\""+uniqueDotId(name)+"\">"+escapeXml(name)+" ("+count[cId]+")"+"</td></tr>\n";
			}
		} 
		if (fact) {
			for(String name: headerText) {
				if(name == null|| name.isEmpty() ) continue ;
				String c = "white" ;
				int aId = headerText.indexOf(name) ;
				if(dimGenColumns != null && dimGenColumns.contains(aId)) continue ;
				int cId = Arrays.asList(cols).indexOf(name) ;
				if(cId < 0) cId = Arrays.asList(cols).indexOf(SQLOperations.addDoubleQuoteForOracle(name)) ;
				if(cId < 0) continue ;
				// In the fact, only exactly unique columns get the key color, and empty ones are
				// orange.
				if(count[cId] == rows)  c = PKColor ;
				else if(count[cId] == 0) { 
					c = "orange" ; 
				}
				String fgcolor = "\"black\"" ;
				// columns aliasing the same base share a font color
				if(autoCubeData.isAlias(cId)) {
					int ab = autoCubeData.getAliasBase(cId) ;
					if(aliasColorId[ab] < 0) {
						aliasColorId[ab] = aliasNextColor++ ;
						if(aliasNextColor >= aliasColors.length) aliasNextColor = 0 ;
					}
					fgcolor = aliasColors[ aliasColorId[ab] ] ;
				}
				ref[cId] = true ;
				cube += trtdbgcolor+c+"\" port=\""+uniqueDotId(name)+"\"><font color="+fgcolor+">"+escapeXml(name)+" ("+count[cId]+")"+"</font></td></tr>\n";
			}
		} 
		else if(dimGenColumns != null ) {
			// The remaining count leaves out the hierarchy columns and index 0. With 10 headers
			// and 3 hierarchy columns the row reads "... 6 ...". With exactly one left, that
			// column is drawn in beige instead; with none, nothing is added.
			if(headerText.size() - dimGenColumns.size() - 1 > 1) {
				cube += 
						"  <tr><td port=\"more\">"
								+ "... "
								+ (headerText.size() - dimGenColumns.size() - 1) 
								;
				cube += " ...</td></tr>\n";
			} else if(headerText.size() - dimGenColumns.size() - 1 == 1) {
				int unRefSingleCId = 0 ;
				// Scans from index 1 and keeps the highest unreferenced index, which in this case
				// is the only one.
				for(int i=1; i<ref.length; i++) if(!ref[i]) unRefSingleCId = i ; 
				String name = headerText.get(unRefSingleCId) ;
				cube += 
						trtdbgcolor+"beige\" port=\""+uniqueDotId(name)+"\">"
								+ escapeXml(name)+" ("+count[unRefSingleCId]+")"
								+"</td></tr>\n";
			}
		}

		
		if(onHover == null || onHover.isEmpty()) {
			// A dimension without its own hover text falls back to the list of its column names.
			onHover = tableHoverString(tableName);
		}	
		if(onHover.isEmpty()) cube += "</table>>];\n";
		else cube += "</table>>" + " tooltip=\"" + escapeDoubleQuotes(onHover) + "\" ];\n";
		
		return cube ;
	}

	/**
	 * One line per column name, prefixed with "*" when the column passes the same 99% near-unique
	 * test dotTable uses. Expects counts for the table to exist.
	 */
	private String tableHoverString(String tableName) {
		String hover = "" ;
		long[] count = data.columnDistinctCounts.get(tableName) ;
		long rows = count[count.length - 1] ;
		String[] names = data.getTableColumnNames(tableName) ;
		int cId = -1 ;
		for(String name: names) {
			cId++ ;
			if(name == null || name.isEmpty()) continue ;
			if(count[cId] >= (rows - 1)*0.99)  hover += "*" ;
			hover += name+"\n" ;
		}
		return hover;
	}

	/**
	 * Writes a graph with only the statistics node to the shared file. The first check allows at
	 * most one write per second, recording the time of each write in data.timings.
	 */
	public static void displayInfoStatistics(SchemaBrowseData data) {
		if(!generateDotData) return ;
		// refresh at most once a second
		if(
				data != null 
				&& data.timings .timeLastDisplay != 0 
				&& System.nanoTime() - data.timings.timeLastDisplay < 1000000000
				) return ;
		data.timings.timeLastDisplay = System.nanoTime();
		String cube = "digraph {\n"
				+ "    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n"
				+ "    rankdir=LR;\n"
				;

		cube += analyzedInfoStatistics(data, "") ;		
		cube += "}\n";		
		displyInBrowser(cube);
	}

	
	/**
	 * Writes a graph with just the titled statistics box, before any analysis figures exist.
	 */
	public static void displayStart(String anchor, String userid) {
		if(!generateDotData) return ;
		
		String cube = "digraph {\n"
				+ "    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n"
				+ "    rankdir=LR;\n"
				;
		
		String tableName = anchor+"@"+userid+" Analysis Statistics" ;
		
		cube += 
				"Statistics [label=<\n"
						+ "<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n"
						+ "  <tr><td><i>" + tableName + "</i></td></tr>"
						;
		
		cube += "</table>>];\n";
		
		cube += "}\n";		
		displyInBrowser(cube);
	}
	
	/**
	 * Each call replaces the whole file. The lock on the shared path string keeps concurrent
	 * writers from this class from interleaving. If the file cannot be opened, nothing is written.
	 */
	public static void displyInBrowser(String dot) {
		if(!generateDotData) return ;
		synchronized (gFileName) {
			try(PrintWriter out = new PrintWriter(gFileName)) {
				out.println(dot);
			} catch (FileNotFoundException e) {
				
			}
		}
	}
	
	/**
	 * Writes to the Graphviz directory under "<schema>_<fact table>.dot" with quotes removed. For
	 * example, gFileName ".../GraphvizOnline/g" with schema S and fact "SALES" gives
	 * ".../GraphvizOnline/S_SALES.dot".
	 */
	public static void toUserFile(SchemaBrowseData data, String dot) {
		if(!generateDotData) return ;
		String fn = gFileName.substring(0, gFileName.lastIndexOf("/")+1) ;
		fn += data.schema + "_" + data.factTableName.get(0).replace("\"", "") + ".dot" ;
		try(PrintWriter out = new PrintWriter(fn)) {
				out.println(dot);
			} catch (FileNotFoundException e) {
				
			}
	}



	// maps a column name to a stable graphviz port id
	private String uniqueDotId(String s) {
		// "A" plus a 32-digit hex UUID, so each id starts with a letter and contains no dashes. A
		// name seen again gets the same id; the same column name in two tables shares one id,
		// which DOT accepts because ports are scoped per node.
		if (!columnsPort.containsKey(s)) columnsPort.put(s, "A"+UUID.randomUUID().toString().replace("-", ""));
		return columnsPort.get(s);
	}

	
	/**
	 * Escapes the three characters that would break the HTML-like label, and writes every
	 * character above 0x7e as a numeric reference, for example 'é' (233) becomes "&#233;".
	 */
	private String escapeXml(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				default:
					if (c > 0x7e) {
						sb.append("&#" + ((int) c) + ";");
					} else
						sb.append(c);
			}
		}
		return sb.toString();
	}	
}
