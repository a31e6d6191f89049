/*
 * Serves a POST endpoint that runs a SQL statement through EXPLAIN PLAN and returns the plan as a
 * nested JSON tree. The request body is parsed into an Inp. The statement is explained under a
 * statement id, and the plan_table rows for that id are read back into Item objects keyed by ID.
 * Items are linked to their parents, given cost percentages, names and a post-order execution
 * number, pruned of cheap subtrees, then serialized from the root. The static Item lists decide
 * which columns are read, which extra properties are emitted, the JSON key order, and which values
 * are written unquoted.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.rest.script.SQLDependencies;

@Provides()
@Dispatches({
    @PathTemplate(name = "sdw_services_plan_table", value = "/_sdw/_services/plan_table")
})
// Path:/_sdw/_services/plan_table
@EnabledBy(value = "feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SDWPlanTable extends HttpServlet {

	private static final long serialVersionUID = 702962599813011652L;
	private final Connection conn;
    private final Logger log;
    
    final SQLDependencies sqlDeps;    

    // Built once with no configuration and shared by every request.
    private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.emptyMap());

	@Inject
    public SDWPlanTable(final Connection conn, final Logger log, SQLDependencies sqlDeps) {
        this.conn = conn;
        this.log = log;
    	this.sqlDeps = sqlDeps;
    }
	
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Without a connection the method returns at once, with no body and no explicit
            // status.
            if (conn == null) {
                return;
            }
            try {
                response.setContentType(DMWUtil.CT_JSON_UTF8);
		        Inp inp = parseInput(conn, request);
		        // A null Inp covers a body that can't be read, invalid JSON and a missing "query"
		        // key. All of these, and an empty query, get status 400 with a fixed JSON error.
		        if (inp == null || inp.query == null || inp.query.isEmpty() ) {
		        	response.setStatus(400);
		            response.getWriter().print("{\"error\":\"missing query\"}");
                	return;
		        }
		        String res = getExplainPlanJSON(conn, inp.query, inp.statementID, inp.excludeNulls, inp.topLowCostValue, log);
		        response.getWriter().print(res);
		        return;
            } catch (Exception e) {
                logError("path - osddmw_metadata_ddlgen", e);
            }
        } catch (Throwable e) {
            logError("doPost() - SDWPlanTable", e);
        }
    }

    // Request options with their defaults: nulls are left out of the output, and the pruning
    // threshold is zero. The threshold is a fraction of the root's total CPU cost.
    static class Inp {
    	String query;
    	String statementID;
    	boolean excludeNulls = true;
    	boolean removeLowCost = false;
    	double topLowCostValue = 0.0;
    }
    
    // Reads the whole body as one JSON object. Returns null when the body stream can't be obtained
    // or the object has no string "query"; the caller treats that as a bad request.
    public Inp parseInput(Connection conn, HttpServletRequest request) {

    	InputStream is = null;
    	try {
    		is = request.getInputStream();
    	} catch (IOException e) { }

    	if (is != null) {
    	
	        try {
	
	            Inp inp = new Inp();
	            JsonReader reader = JSON.createReader(is);
	            JsonObject jdoc = reader.readObject();
	            inp.query = jdoc.getString("query");
	            // The text is appended after "for" in the EXPLAIN PLAN statement, so one trailing
	            // semicolon is stripped: "select * from t;" becomes "select * from t".
	            if( inp.query.endsWith(";")) 
	            	inp.query = inp.query.substring(0, inp.query.length() - 1);
	            // The optional fields share one try block. A failure on any of them stops reading
	            // the rest and leaves those at their defaults, while the query is still returned.
	            try {
		            inp.excludeNulls = jdoc.getBoolean("excludeNulls", true);
		            inp.removeLowCost = jdoc.getBoolean("removeLowCost", false);
		            // The percent is an integer and becomes a fraction: 5 gives 0.05, so subtrees
		            // below 5% of the root's cost are pruned later.
		            int perc = jdoc.isNull("topLowCostPercent")? 0 : jdoc.getJsonNumber("topLowCostPercent").intValue();
		            inp.topLowCostValue = (double) perc /100.0;
		    		JsonValue val = jdoc.get("statement_id");
		    		if (val != null) 
		    			inp.statementID = jdoc.getString("statement_id");
	            } catch (Throwable e) {
	            }
	            // A nonzero percent prunes on its own. removeLowCost only supplies a 1% threshold
	            // (0.01) when the percent is zero or absent.
	            if (inp.topLowCostValue == 0.0 && inp.removeLowCost)
	            	inp.topLowCostValue = 0.01;
	            return inp;
	        } catch (Throwable e) {
	            logError(" parse of JSON", e);
	
	        }
    	}
        return null;
    }

    
    
	// Returns the plan tree as JSON text. It returns "{}" when no root row is found or any step
	// throws, so the caller never sees an exception.
	static String getExplainPlanJSON(Connection conn, String query, String statementID, boolean excludeNulls, double topLowCostValue, Logger log) {

		List<Item> list = new ArrayList<Item>();	
		try {
	        String st_id = statementID;
			// A generated id is cut to 29 characters and used for both the EXPLAIN and the
			// read-back, so both statements match on the same id.
			if (st_id == null || st_id.isEmpty()) {
	            st_id = new GUID().toString();
	            st_id = st_id.substring(0, 29);
	        }

	        String sql = getExplainQuery(st_id, query);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
					// Running EXPLAIN PLAN stores the plan rows in plan_table tagged with st_id;
					// no result set is read.
					ps.executeQuery();
			}
	
			sql = getDataQuery();
			
			// Both the keys and the PARENT_ID values looked up are the string form of the ID
			// column, so matching compares text.
			Map<String, Item> idmap = new HashMap<String, Item>(); 
			Item top = null;
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, st_id);
				try (ResultSet rs = ps.executeQuery()) {				
					while (rs.next()) {
						Item row = new Item();
						// A column that fails to read is stored as null instead of aborting the
						// row.
						for (String prop: Item.propsList) {
							String value = null;
							try {
								value = getPropertyFromRS(rs, prop);
							} catch (Exception ex) {}
							row.props.put(prop, value);
						}
						row.id = row.props.get("ID");
						row.parent_id = row.props.get("PARENT_ID");
						// Rows are ordered parent_id nulls first. If several rows have no parent,
						// the last one read becomes top.
						if (row.parent_id == null)
							top = row;
						list.add(row);
						idmap.put(row.id, row);
					}
				}
			}
			// Children are attached in row order, which the query sorts by position, so each items
			// list keeps sibling position order. A row whose parent id matches no row stays
			// detached and is not serialized.
			for (Item item: list) {
				if (item.parent_id != null) {
					Item parent = idmap.get(item.parent_id);
					if (parent != null) {
						parent.items.add(item);
					}
				}	
			}
			if (top == null)
				return "{}";
			
			List<Item> order = new ArrayList<Item>();
			// The root's subtree cost is the 100% reference for every percentage and for pruning.
			long max = top.getTotalCpuCost();
			// order is filled in post-order, children before their parent, so the root ends up
			// last.
			generateAdditionalProperties(top,max , order);
			
			int c = 0;
			// Each item except the last gets EXECUTION_ORDER i+1 and a link to the next item in
			// order. For items A, B, root this gives 1 and 2, and the root gets 3 below. For a
			// NESTED operation with more than one child, the first child records that operation in
			// nestedLoop.
			for (int i = 0; i < order.size() - 1; i++) {
				c = i + 1;
				Item item = order.get(i);
				item.huansChild = order.get(c);
				item.addProperty("EXECUTION_ORDER", String.valueOf(c));
				
				String oper = item.getProperty("operation");
				if (oper != null && oper.startsWith("NESTED") && item.items.size() > 1) {
					item.items.get(0).nestedLoop = item;
				}
			}
			// order holds at least the root here, so the last index is valid; the root's number
			// equals the count of reachable items.
			c = order.size();
			order.get(c-1).addProperty("EXECUTION_ORDER", String.valueOf(c));
			
			// Pruning runs after numbering, so remaining nodes keep numbers computed over the full
			// tree.
			top.removeLowCostNodes(max, topLowCostValue);
			// Output keys follow the column list, then the derived properties.
			List<String> ad_list = new ArrayList<String>(Item.propsList);
			ad_list.addAll(Item.additionalProps);
			String res = top.toJSONString(excludeNulls, max, ad_list);
			return res;
		} catch (Exception e) {
			if (log != null) 
				log.log(Level.SEVERE, "Error in processing of explain plan", e);
		}
		return "{}";
	}

	// Reads a column by its upper-cased name. A CLOB column (only OTHER_XML in dataTypes) is read
	// in full from position 1, others through getString, and any read error yields null.
	static String getPropertyFromRS(ResultSet rs, String name)
	{
		String prop = name.toUpperCase();
		String dt = Item.dataTypes.get(prop);
		Object s = null;
		try {
			if (dt != null && "CLOB".equalsIgnoreCase(dt)) {
				Clob col = rs.getClob(prop);
				return col.getSubString(1, (int)col.length());
			} else {
				s = rs.getString(prop);
				return (String)s;
			}
		} catch(Exception e) {}
		return (String)s;
	}
	
	// Builds the EXPLAIN PLAN text with the statement appended as given after "for". The id
	// fallback only takes effect for direct calls, since getExplainPlanJSON always passes an id.
	static String getExplainQuery(String statementID, String statement) {
		
		String st_id = statementID;
        if (st_id == null || st_id.isEmpty()) {
            st_id = new GUID().toString();
            st_id = st_id.substring(0, 29);
        }
		// statement_id is embedded as a SQL literal, so quotes are doubled
		String sql = "EXPLAIN PLAN set statement_id='" + st_id.replace("'", "''") + "' for \r\n" + statement;
		return sql;
	}
	
	// Selects the plan_table columns for one statement id, with CPU_COST defaulting to 0 through
	// nvl. Rows come root first, then by parent id and position. TIMESTAMP is selected but is not
	// in Item.propsList, so it is never read.
	static String getDataQuery() {
		String sql =
			"select \r\n"
			+ "ACCESS_PREDICATES , \r\n"
			+ "BYTES , \r\n"
			+ "CARDINALITY , \r\n"
			+ "COST , \r\n"
			+ "nvl(CPU_COST,0) CPU_COST  , \r\n"
			+ "DEPTH ,\r\n"
			+ "DISTRIBUTION , \r\n"
			+ "FILTER_PREDICATES ,\r\n"
			+ "ID ,\r\n"
			+ "IO_COST ,\r\n"
			+ "OBJECT_ALIAS ,\r\n"
			+ "OBJECT_INSTANCE , \r\n"
			+ "OBJECT_NAME ,\r\n"
			+ "OBJECT_NODE , \r\n"
			+ "OBJECT_OWNER , \r\n"
			+ "OBJECT_TYPE , \r\n"
			+ "OPERATION , \r\n"
			+ "OPTIMIZER , \r\n"
			+ "OPTIONS ,\r\n"
			+ "OTHER_TAG ,\r\n"
			+ "PARENT_ID ,\r\n"
			+ "PARTITION_ID ,\r\n"
			+ "PARTITION_START ,\r\n"
			+ "PARTITION_STOP ,\r\n"
			+ "PLAN_ID , \r\n"
			+ "POSITION , \r\n"
			+ "PROJECTION ,\r\n"
			+ "QBLOCK_NAME ,\r\n"
			+ "REMARKS ,\r\n"
			+ "SEARCH_COLUMNS ,\r\n"
			+ "TEMP_SPACE ,\r\n"
			+ "TIME ,\r\n"
			+ "TIMESTAMP ,\r\n"
			+ "OTHER_XML \r\n"
			+ "  from plan_table  where statement_id = ? order by parent_id nulls first,position"
			;
		sql = 
				"select \r\n"
			+ "ACCESS_PREDICATES , \r\n"
			+ "BYTES , \r\n"
			+ "CARDINALITY , \r\n"
			+ "COST , \r\n"
			+ "nvl(CPU_COST,0) CPU_COST  , \r\n"
			+ "DEPTH ,\r\n"
			+ "DISTRIBUTION , \r\n"
			+ "FILTER_PREDICATES ,\r\n"
			+ "ID ,\r\n"
			+ "IO_COST ,\r\n"
			+ "OBJECT_ALIAS ,\r\n"
			+ "OBJECT_INSTANCE , \r\n"
			+ "OBJECT_NAME ,\r\n"
			+ "OBJECT_NODE , \r\n"
			+ "OBJECT_OWNER , \r\n"
			+ "OBJECT_TYPE , \r\n"
			+ "OPERATION , \r\n"
			+ "OPTIMIZER , \r\n"
			+ "OPTIONS ,\r\n"
			+ "OTHER_TAG ,\r\n"
			+ "PARENT_ID ,\r\n"
			+ "PARTITION_ID ,\r\n"
			+ "PARTITION_START ,\r\n"
			+ "PARTITION_STOP ,\r\n"
			+ "PLAN_ID , \r\n"
			+ "POSITION , \r\n"
			+ "PROJECTION ,\r\n"
			+ "QBLOCK_NAME ,\r\n"
			+ "REMARKS ,\r\n"
			+ "SEARCH_COLUMNS ,\r\n"
			+ "TEMP_SPACE ,\r\n"
			+ "TIME ,\r\n"
			+ "TIMESTAMP ,\r\n"
			+ "OTHER_XML \r\n"
			+ "  from plan_table  where statement_id = ? order by parent_id nulls first,position"
			;

		return sql;
	}
	
	// One plan row: its column values and derived properties in props, its children, and the links
	// set during execution ordering. The static lists are shared by all items and decide which
	// keys are read and emitted.
	public static class Item {

		
		static List<String> propsList = new ArrayList<String>();
		static List<String> additionalProps = new ArrayList<String>();
		/**
		 * NUMBER entries are written unquoted in JSON, and CLOB marks columns read as CLOB. Any
		 * other key is written as a quoted string.
		 */
		static HashMap<String, String> dataTypes = new HashMap<String, String>();
		
		static {
			// order of generated json
			propsList.add("ACCESS_PREDICATES");
			propsList.add("BYTES");
			propsList.add("CARDINALITY");
			propsList.add("COST");
			propsList.add("CPU_COST");
			propsList.add("DEPTH");
			propsList.add("DISTRIBUTION");
			propsList.add("FILTER_PREDICATES");
			propsList.add("ID");
			propsList.add("IO_COST");
			propsList.add("OBJECT_ALIAS");
			propsList.add("OBJECT_INSTANCE");
			propsList.add("OBJECT_NAME");
			propsList.add("OBJECT_NODE");
			propsList.add("OBJECT_OWNER");
			propsList.add("OBJECT_TYPE");
			propsList.add("OPERATION");
			propsList.add("OPTIMIZER");
			propsList.add("OPTIONS");
			propsList.add("OTHER_TAG");
			propsList.add("PARENT_ID");
			propsList.add("PARTITION_ID");
			propsList.add("PARTITION_START");
			propsList.add("PARTITION_STOP");
			propsList.add("PLAN_ID");
			propsList.add("POSITION");
			propsList.add("PROJECTION");
			propsList.add("QBLOCK_NAME");
			propsList.add("REMARKS");
			propsList.add("SEARCH_COLUMNS");
			propsList.add("TEMP_SPACE");
			propsList.add("TIME");
			propsList.add("OTHER_XML");
			
			dataTypes.put("CPU_COST", "NUMBER");
			dataTypes.put("BYTES", "NUMBER");
			dataTypes.put("COST", "NUMBER");
			dataTypes.put("CARDINALITY", "NUMBER");
			dataTypes.put("TOTAL_CPU_COST", "NUMBER");
			dataTypes.put("TOTAL_CPU_PCT", "NUMBER");
			dataTypes.put("OWN_CPU_PCT", "NUMBER");
			dataTypes.put("VALUE", "NUMBER");
			dataTypes.put("ID", "NUMBER");
			dataTypes.put("PARENT_ID", "NUMBER");
			dataTypes.put("DEPTH", "NUMBER");
			dataTypes.put("POSITION", "NUMBER");
			dataTypes.put("IO_COST", "NUMBER");
			dataTypes.put("PLAN_ID", "NUMBER");
			dataTypes.put("TIME", "NUMBER");
			dataTypes.put("EXECUTION_ORDER", "NUMBER");
			dataTypes.put("OTHER_XML", "CLOB");
			
			
			
			// Derived properties set by generateAdditionalProperties and the execution-order loop,
			// emitted after the columns.
			additionalProps.add("NAME");
			additionalProps.add("VALUE");
			additionalProps.add("TOTAL_CPU_COST");
			additionalProps.add("TOTAL_CPU_PCT");
			additionalProps.add("OWN_CPU_PCT");
			additionalProps.add("LONG_NAME");
			additionalProps.add("EXECUTION_ORDER");
		}
		
		String id;
		String parent_id;
		Map<String, String>props = new HashMap<String, String>();
		List<Item> items = new ArrayList<Item>();		
		Item huansChild;  //child next in execution order
		Item nestedLoop;  //enclosing NESTED operation when this is its first child
		
		
		@Override
		public String toString() {
			return toJSONString(false);
		}
		
		/**
		 * Stores the name as given, while getProperty upper-cases its argument, so names added
		 * here must already be upper case to be found.
		 */
		public void addProperty(String name, String value) {
			props.put(name, value);
		}
		
		public String getProperty(String name) {
			return props.get(name.toUpperCase());
		}
		
		/**
		 * Own CPU cost of the row: 0 when missing, and Long.MAX_VALUE when the text doesn't parse
		 * as a base-10 long, such as a decimal.
		 */
		public long getPropertyOwnCpuCost() {
			String text = props.get("CPU_COST");
			if (text == null) {
				return 0l;
			}
			long res = Long.MAX_VALUE;
			try {
				res = Long.parseLong(text, 10);
			} catch(Throwable e) {}
			return res;
		}

		public long getPropertyTotalCpuCost() {
			String text = props.get("TOTAL_CPU_COST");
			if (text == null) {
				return 0l;
			}
			long res = Long.MAX_VALUE;
			try {
				res = Long.parseLong(text, 10);
			} catch(Throwable e) {}
			return res;
		}
		
		/**
		 * Sums own cost over the whole subtree, recursively, recomputing on each call. Any error
		 * during the walk gives Long.MAX_VALUE.
		 */
		public long getTotalCpuCost() {
			try {
				long res = getPropertyOwnCpuCost();
				for (Item item: items) {
					res += item.getTotalCpuCost();
				}
				return res;
			} catch(Throwable e) {
				return Long.MAX_VALUE;
			}
		}
		
		/**
		 * Drops each child whose subtree cost divided by v100 is below mark, and recurses only
		 * into kept children. With v100 1000 and mark 0.05, a child totalling 40 (0.04) is removed
		 * with its subtree, while one totalling 50 stays. A mark of 0 keeps everything, and the
		 * node itself is never tested.
		 */
		public void removeLowCostNodes(long v100, double mark) {
			// Iterating a copy lets children be removed from the live list inside the loop.
			List<Item> copy = new ArrayList<Item>(items);
			for (Item item: copy) {
				long res = item.getTotalCpuCost();
				double part = (double)res / (double)v100;
				if (part < mark) {
					items.remove(item);
					continue;
				}
				item.removeLowCostNodes(v100, mark);
			}
		}
		
		public String toJSONString(boolean excludeNulls) {
			return toJSONString(excludeNulls, -1);
		}
		
		public String toJSONString(boolean excludeNulls, long total) {
			return toJSONString(excludeNulls, total, propsList);
		}
		
		/**
		 * Keys are lower-cased. Null values are written as null only when excludeNulls is false.
		 * NUMBER values are inserted raw, PROJECTION becomes an array, and other text is escaped
		 * and quoted. Children are serialized recursively under "children"; total is only passed
		 * down.
		 */
		public String toJSONString(boolean excludeNulls, long total, List<String> list) {
			String res = "{";
			boolean first = true;
			for (String prop: list) {
				String value = props.get(prop);
				if (value == null) {
					if (!excludeNulls) {
						// first tracks whether a comma is needed before the next key.
						if (!first) {
							res += ",";
						} else {
							first = false;
						}
						res += "\n\"" + prop.toLowerCase() + "\":";
						res += "null";
					}
				} else {
					if (!first) {
						res += ",";
					} else {
						first = false;
					}
					res += "\n\"" + prop.toLowerCase() + "\":";
					if ("projection".equalsIgnoreCase(prop)) {
						value = transformProjection(value);
						res += value;
					} else {
						String val = dataTypes.get(prop);
						if (val != null && "NUMBER".equalsIgnoreCase(val)) {
							res += value;
						} else {
							res += "\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
						}
					}
				}
			}
			if (items.size() > 0) {
				String name = "children";
				if (!first) {
					res += ",";
				} else {
					first = false;
				}
				
				res += "\n\"children\":" + "[\n";
				boolean ofirst = true;
				for (Item obj: items) {
					if (!ofirst) {
						res += ",";
					} else {
						ofirst = false;
					}
					res += obj.toJSONString(excludeNulls, total, list);	
				}
				res += "\n]";
			}
			res += "\n}";
			return res;	
		}

		/**
		 * Writes the same properties as toJSONString, but "children" holds only huansChild.
		 * Following the links emits the nodes as a chain in execution order.
		 */
		public String toHuansJSONString(boolean excludeNulls, long total, List<String> list) {
			String res = "{";
			boolean first = true;
			for (String prop: list) {
				String value = props.get(prop);
				if (value == null) {
					if (!excludeNulls) {
						if (!first) {
							res += ",";
						} else {
							first = false;
						}
						res += "\n\"" + prop.toLowerCase() + "\":";
						res += "null";
					}
				} else {
					if (!first) {
						res += ",";
					} else {
						first = false;
					}
					res += "\n\"" + prop.toLowerCase() + "\":";
					if ("projection".equalsIgnoreCase(prop)) {
						value = transformProjection(value);
						res += value;
					} else {
						String val = dataTypes.get(prop);
						if (val != null && "NUMBER".equalsIgnoreCase(val)) {
							res += value;
						} else {
							res += "\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
						}
					}
				}
			}
			if (huansChild != null) {
				String name = "children";
				if (!first) {
					res += ",";
				} else {
					first = false;
				}
				
				res += "\n\"children\":" + "[\n";
				res += huansChild.toHuansJSONString(excludeNulls, total, list);	
				res += "\n]";
			}
			res += "\n}";
			return res;	
		}

		
		
		
		/* Transforms the projection text into a JSON array of its parts */
		String transformProjection(String value) {
			try {
				String res = "[";
				// a leading "(...)" keys part becomes the first element
				String keys = null;
				String s = value;
				boolean first = true;
				if (value == null || value.isEmpty()) {
					res += "]";
					return res;
				}
				if (value.charAt(0) == '(') {
					int ind = value.indexOf(')');
					if (ind > 0) {
						keys = value.substring(0, ind + 1);
						s = value.substring(ind + 1).trim();
					}
				}
				if (keys != null) {
					first = false;
					res += "\"" + keys + "\"";
				}
				// The rest is split on a comma followed by a space: "(#keys=1) A, B" yields
				// ["(#keys=1)","A","B"]. A comma with no following space does not split.
				String[] parts = s.split(", ");
				for (String part: parts) {
					if (!first) {
						res += ",\n";
					} else {
						first = false;
					}
					res += "\"" + StringUtilities.encodeAttributeValueJSON(part) + "\"";
				}
				res += "]";
				return res; 
			} catch (Exception e) {}
			// On any error the raw text is returned as one quoted string.
			return "\"" + value + "\"";
		}
	}
	
	// Adds derived properties to an item and its whole subtree, then appends the item to order
	// after its children, which gives post-order. The percentages are skipped when total is 0.
	static void generateAdditionalProperties(Item item, long total, List<Item> order) {
		long tcost = item.getTotalCpuCost();
		item.addProperty("TOTAL_CPU_COST", String.valueOf(tcost));
		if (total > 0) {
			double tpct = ((double) tcost * 100.0d) / (double) total;
			// Truncates to a whole percent: 337 of 1000 gives 33.7, then (long)33.7*100/100.0
			// gives 33.0.
			tpct = ((long)tpct * 100l)/100.0;
			item.addProperty("TOTAL_CPU_PCT", String.valueOf(tpct));
			
			long cpu = item.getPropertyOwnCpuCost();
			double cpct = ((double) cpu * 100.0d) / (double) total;
			cpct = ((long)cpct * 100l)/100.0;
			item.addProperty("OWN_CPU_PCT", String.valueOf(cpct));
		}
		// VALUE repeats the subtree total.
		item.addProperty("VALUE", String.valueOf(tcost));
		
		Map<String, String> props = item.props;
		// LONG_NAME joins whichever of type, owner and name are set: "TABLE", "APP" and "ORDERS"
		// give "TABLE APP.ORDERS". It is empty when none are set.
		String lname = "";
		String val = props.get("OBJECT_TYPE");
		if (val != null) {
			lname = val + " ";
		}
		val = props.get("OBJECT_OWNER");
		if (val != null) {
			lname += val + ".";
		}
		val = props.get("OBJECT_NAME");
		if (val != null) {
			lname += val;
		}
		String card = props.get("CARDINALITY");
		if (card != null && !card.isEmpty()) {
			card = "[" + card + "]";
		} else {
			card = "";
		}
		
		// NAME is operation, a space, options, then the bracketed cardinality: "TABLE ACCESS",
		// "FULL" and "14" give "TABLE ACCESS FULL[14]". A missing OPERATION appears as the text
		// null.
		String name = props.get("OPERATION") + " " + (props.get("OPTIONS") == null? "" : props.get("OPTIONS")) + card;
		
		
		item.addProperty("NAME", name);
		item.addProperty("LONG_NAME", lname);
		
		for (Item elem: item.items) {
			generateAdditionalProperties(elem, total, order);
		}
		order.add(item);
	}
	
	private void logError(String message, Throwable exception) {
        if (log != null) {
            log.log(Level.SEVERE, "SDWPlanTable: " + message, exception);
        }
    }
	
}
