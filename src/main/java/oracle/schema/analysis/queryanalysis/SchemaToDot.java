package oracle.schema.analysis.queryanalysis;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.util.PropEnv;

public class SchemaToDot {
	
	private final static String trtdbgcolor="  <tr><td bgcolor=\"";
    /**
     * Graph header shared by the combined output and each per-schema file; callers append the
     * closing brace themselves.
     */
    private static final String prefix = "digraph {\n"
                        + "    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n"
                        + "    node [shape=plain]\n"
                        + "    rankdir=LR;\n";
    
	/**
	 * Maps a join's target column to the column the edge was drawn from, so the reverse direction
	 * is skipped later; entries persist for the life of the class.
	 */
	private static HashMap<Column,Column> joins=new HashMap<Column,Column>();
	private static boolean dotSchemaCluster = PropEnv.getPropEnv("dotSchemaCluster", true);
	private static boolean dotPerSchema = PropEnv.getPropEnv("dotPerSchema", true);
	private static String user = System.getenv("USER");
    /**
     * Only the directory part of this path is used, because toUserFile cuts everything after the
     * last slash.
     */
    private static final String gFileName = PropEnv.getPropEnv("GRAPHVIZ_HOME",
    		"/scratch/" + user + "/GraphvizOnline")
    		+ "/g";
    private static final boolean generateDotData = PropEnv.getPropEnv("generateDotData", true);
    
    
    /**
     * Schema fragments appear in the map's iteration order; when generateDotData is set the full
     * graph is also written as g.dot.
     */
    public static String toDot(HashMap<String, Schema> qs) {
        String dot = prefix;
        for (Map.Entry<String, Schema> entry : qs.entrySet()) {
        	Schema schema = entry.getValue();
        	String sDot = toDot(schema);
        	dot += sDot;
        }
        dot += toNiceDot(qs);
        dot += "}\n";
        if (generateDotData)
        	toUserFile("g", dot);
        return dot;
    }
    
    /**
     * Builds invisible scaffolding of 2*n hidden numbered nodes chained left to right, one pair
     * per schema: schema k hangs its aggregate tables off node 2k and its other tables off node
     * 2k+1. Each non-aggregate table of a schema also gets an invisible edge to every table of the
     * next schema, which pulls that schema further right. With two schemas the chain reads 000 ->
     * 001 -> 002 -> 003.
     */
    private static String toNiceDot(HashMap<String, Schema> qs) {
    	String dot = " {\n";
    	String niceDot = "";
    	int nice = 0;
    	// Hidden dummy nodes at layer 0 to layer 2*db
    	for (nice = 0; nice < qs.size()*2; nice++) {
    		// Zero-padded three-digit ids, so 7 becomes 007.
    		dot += String.format("  %03d [style=invis]\n",nice);
    	}
    	// Layer 0 is Aggregates Tables
    	// Layer 1 is Linked Tables
    	// Chain all the invisible dummy nodes so they line up horizontally
    	dot += "  ";
    	for (nice = 0; nice < (qs.size()*2) - 1; nice++) {
    		dot += String.format("%03d -> ",nice);
    	}
    	dot += String.format("%03d [style=invis]\n", (qs.size()*2) - 1);
        ArrayList<String> aList=new ArrayList<String>();
        ArrayList<String> lList=new ArrayList<String>();
    	
    	nice=0;
        for (Map.Entry<String, Schema> entry : qs.entrySet()) {
        	Schema schema = entry.getValue();
        	// Add Aggregate Tables - even layer
        	for(String name : getAggregateTableList(schema)) {
        		aList.add(name);
        		dot += String.format("  %03d -> %s [style=invis]\n", nice, name);
        	}
        	// Chain the previous schema's Linked Tables to this schema's tables
        	if (!lList.isEmpty()) {
        		for (String lName : lList) {
        			for(Table table : schema.getTables()) {
        	            String aName = dotId(table);
        				dot += String.format("  %s -> %s [style=invis]\n", lName, aName);
        			}
        		}
        		lList.clear();
        	}
        	// Add Linked Tables - odd layer
        	for(String name : getLinkedTableList(schema)) {
        		lList.add(name);
        		dot += String.format("  %03d -> %s [style=invis]\n", nice+1, name);
        	}
        	nice+= 2;
        	aList.clear();
        }
    	dot += " }\n";
        return dot;
    }
    
    /**
     * Returns the dot ids of the tables that Table.isAggregate rejects, in table order.
     */
    private static ArrayList<String> getLinkedTableList(Schema schema) {
		ArrayList<String> list = new ArrayList<String>();
        for(Table table : schema.getTables()) {
            if (!table.isAggregate()) {
            	list.add(dotId(table));
            }
        }
        return list;
	}

	/**
	 * Returns the dot ids of the aggregate tables, in table order.
	 */
	private static ArrayList<String> getAggregateTableList(Schema schema) {
		ArrayList<String> list = new ArrayList<String>();
        for(Table table : schema.getTables()) {
            if (table.isAggregate()) {
            	list.add(dotId(table));
            }
        }
		return list;
	}

	/**
	 * Emits the schema's tables, then a node named <SCHEMA>Queries that holds the query listing,
	 * optionally wrapped in a cluster subgraph. When per-schema output is on, the same fragment is
	 * also saved as its own complete graph named after the schema.
	 */
	public static String toDot(Schema s) {
        String schemaName = s.getName().replace("\"", "").toUpperCase();
        String dot = "";
        if (dotSchemaCluster)
        	dot += "  subgraph cluster_" + schemaName + " { label = \"" + schemaName + "\" ";
        for(Table table : s.getTables()) {
            dot += toDot(table);
        }
        // Add Query to dot.
        dot += schemaName + "Queries" + toDot(s.query);
        if (dotSchemaCluster)
        	dot += "}\n";
        if (generateDotData && dotPerSchema)
        	toUserFile(schemaName, prefix + dot + "}\n");
        return dot;
    }

    /**
     * Add Query to dot
     * Add the last 15 wrapped query lines to dot file
     */
    private static String toDot(ArrayList<ParseSql> query)
    {
    	// SQL is cut into slices of wrapSize characters, and a slice is stretched to the next
    	// space when that space lies 1 to 19 characters past the cut. With 250 characters and a
    	// space 5 past index 100, the first slice is 0..105.
    	int wrapSize = 100;
    	boolean first = true;
        String dot = "[label=<\n<table border=\"0\" cellborder=\"0\" cellspacing=\"0\">\n  <tr><td align=\"left\"><i>" + query.size() + " Queries</i></td></tr>";

    	if (query == null || query.isEmpty())
    		dot += "</table>>];\n";
    	else {
    		ArrayList<String> wrap = new ArrayList<String>();
    		for (int j = 0; j < query.size(); j++) {
    			ParseSql s = query.get(j);
    			// Separator rows go between queries, never before the first one.
    			if (!first)
            		wrap.add("<tr><td align=\"left\">-----------------</td></tr>\n");
            	first = false;
            	String sql=s.q.toString();
            	String color = "<font color=\"black\">";

                // The last query in the list is printed in red.
                if (j == (query.size() - 1))
                	color = "<font color=\"red\">";

            	for(int i=0; i<sql.length(); ) {
                	int ep = Integer.min(sql.length(), i+wrapSize);
                	// When ep equals the length, the substring is empty and indexOf returns -1, so
                	// the end stays put.
                	int ind = sql.substring(ep).indexOf(" ");
                	if (ind > 0 && ind < 20)
                		ep += ind;
                	wrap.add("<tr><td align=\"left\">" + color + escapeXml(sql.substring(i, ep)) + "</font></td></tr>\n");
                	i=ep;
                }
            }
    		// Only the last 15 rows survive, separators included, so a long query may show only
    		// its tail.
    		for (int i = Integer.max(0, wrap.size() - 15); i < wrap.size(); i++)
    			dot += wrap.get(i);
    		dot += "</table>>];\n";
    	}
        return dot;
    }
    
	/**
	 * Column rows come out in three passes over the same list: aggregates first, then join
	 * columns, then the rest.
	 */
	public static String toDot(Table t) {
	    String tableName = t.getName();
		String color = "black";
	    String dot = dotId(t) + " [color=\"" + color + "\" label=<\n"
	                    + "<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n"
	                    + "  <tr><td><i>" + tableName + "</i></td></tr>";
	
	    for (Column column : t.getColumns()) {
	        // Aggregated to top
	        if (column.isAggregate())
	            dot+= toDot(column);
	    }
	
	    for (Column column : t.getColumns()) {
	        // Joined to 2nd
	        if (!column.isAggregate())
	            if (column.isJoin())
	                dot+= toDot(column);
	    }
	
	    for (Column column : t.getColumns()) {
	        // Not anything to bottom
	        if (!column.isAggregate())
	            if (!column.isJoin())
	                dot+= toDot(column);
	    }
	
	    dot+= "</table>>];\n";
	
	    // After column->j is drawn, j->column is recorded, so when j's table is rendered later the
	    // same pair of Column objects is not drawn again.
	    for (Column column : t.getColumns()) {
	        for (Column j : column.getJoinColumn()) {
	            if (joins.containsKey(column) && joins.get(column) == j)
	                continue;
	            dot += toDot(column, j);
	            joins.put(j, column);
	        }
	    }
	    return dot;
	}
    
    private static String toDot(Column c, Column j){
        String column1 = uniqueFullDotId(c);
        String column2 = uniqueFullDotId(j);
        StringBuilder sb = new StringBuilder();
        sb.append(column1 + "->" + column2);
        sb.append("[color=\"blue\",penwidth=\"2\" style=solid arrowhead=none]\n");
        return sb.toString();
    }

    public static String toDot(Column c) {
        String name = c.getName();
        String bgcolor="white";
        String fgcolor="\"black\"";

        // Green for aggregated columns takes precedence over yellow for join columns.
        if (c.getAggragate() != null && !c.getAggragate().isEmpty())    bgcolor="green";
        // Temporary mark as Yellow.
        else if (c.getJoinColumn() != null && !c.getJoinColumn().isEmpty())  bgcolor="yellow";
        // Red font.
        if (c.getGeneratedByQuery().containsKey(c.getTable().getSchema().lastQueryStartId))
        	fgcolor = "\"red\"";
        String dot=trtdbgcolor + bgcolor + "\" port=\"" + uniqueDotId(c) + "\">"
        		+ "<font color=" + fgcolor + ">"
                + escapeXml(name) + "</font></td></tr>\n";
        return dot;
    }
    
    /**
     * Escapes <, > and &, and turns every character above 0x7e into a numeric reference, so é
     * becomes &#233;.
     */
    private static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < s.length(); ++i) {
            char c = s.charAt(i);

            switch(c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            default: if (c > 0x7e) sb.append("&#" + ((int)c) + ";");
                     else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Table node id with $, quotes and spaces removed and the result upper-cased, so "My$Tab"
     * becomes MYTAB.
     */
    private static String dotId(Table t){
        return t.getName().replace("$", "").replace("\"", "").replace(" ", "").toUpperCase();
    }

    /**
     * Builds a table:port reference that points an edge at the column's row.
     */
    private static String uniqueFullDotId(Column c){
        Table t = c.getTable();
        return t.getName().replace("\"", "").replace(" ", "").toUpperCase() + ":" + uniqueDotId(c);
    }

    private static String uniqueDotId(Column c){
        return c.getName().replace("\"", "").replace(" ", "").toUpperCase();
    }
    
    /**
     * Writes to the directory of gFileName plus the unquoted fileName and ".dot", so
     * /scratch/u/GraphvizOnline/g with name g gives /scratch/u/GraphvizOnline/g.dot. If the file
     * cannot be opened, nothing is written and no error reaches the caller.
     */
    public static void toUserFile(String fileName, String dot) {
    	if (!generateDotData)
    		return;
    	
    	String fn = gFileName.substring(0, gFileName.lastIndexOf("/") + 1);
    	fn += fileName.replace("\"", "") + ".dot";
    	
        try(  PrintWriter out = new PrintWriter( fn )  ){
            out.println( dot );
        } catch (FileNotFoundException e) {
		}
    }
}
