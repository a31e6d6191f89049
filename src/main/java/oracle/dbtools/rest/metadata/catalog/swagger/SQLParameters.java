/*
 * Describes the result columns of a SQL query as output parameters, without running the query.
 * getSQLParameters binds the query text to a PL/SQL block that parses it with DBMS_SQL, describes
 * its columns and returns them as one JSON string through an OUT bind. buildParametersFromJSON
 * then turns each entry of that JSON's "cols" array into a Parameter marked as an OUT response
 * value. The call statement is built once in the constructor and reused on the injected connection
 * for every request; a failed call is logged and gives an empty list.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;

@Provides
public class SQLParameters {
	
	private final Connection                      conn;
    private final JDBCStatements                  jdbc;
    private final JSONObjects jsonObjects;
    private final Log log;
    private final ORDSTypes types;

    @Inject
	public SQLParameters(Connection conn, JDBCStatements jdbc, Statements stmts, JSONObjects jsonObjects, Log log, ORDSTypes types) {
		this.conn = conn;
		this.jdbc = jdbc;
        // Built once and reused by every getSQLParameters call; the parameter names must match the
        // :json_columns and :query binds inside QUERY_COLUMNS_META, and json_columns is the only
        // OUT value.
        this.querycolumnsMeta = stmts.call()
        	.append(QUERY_COLUMNS_META)
            .parameter("json_columns", String.class, ParameterAccess.OUT)
            .parameter("query", String.class)
            .build();
        this.jsonObjects = jsonObjects;
        this.log = log;
        this.types = types;
	}

	public List<Parameter> getSQLParameters(final String source) {
		// Starts empty so that a call failing before its output is read falls through to
		// buildParametersFromJSON and yields an empty list; the same value also fills the OUT bind
		// before execution.
		String rawJSON = "";
        // Try-with-resources closes the bound call whether execute succeeds or throws.
        try (BindableCall            query   = jdbc.call(conn, querycolumnsMeta)) {
	        ImmutableMap<String, Object>       parameters       =
	            Immutables.maps()
	                .builder()
		                .add("query", source)
		                .add("json_columns", rawJSON)
	                .build();
	        // Both values are bound by name, so their order in the map does not matter.
	        query.bind(parameters);
	        BindableCallResults result = query.execute();
	        rawJSON = result.get("json_columns", String.class);
        } catch (SQLException e) {
        	// The method still returns normally after this, using rawJSON as it stood: empty
        	// unless the output had already been read.
        	log.warning("Could not retrieve column information.");
        }
        return buildParametersFromJSON(rawJSON);
	}

	private List<Parameter> buildParametersFromJSON(String rawJSON) {
		List<Parameter> paramList = new ArrayList<>();
		// Null or empty input skips parsing and gives an empty, mutable list.
		if (NullOrEmpty.nullOrEmpty(rawJSON)) {
			return paramList;
		}
		JSONObject   root = (JSONObject)jsonObjects.read(rawJSON);
		// The PL/SQL block always emits an object whose "cols" array holds one entry per described
		// column, in the order the describe table is walked.
		JSONArray columns = (JSONArray)root.get("cols");
		for(Object columnObject : columns.values()) {
			JSONObject column = (JSONObject)columnObject;
			
			Parameter param = new Parameter();
			param.isAutoREST = false;
	        // The display name is lower-cased while bindName keeps the described case, e.g.
	        // col_name "EMPNO" gives name "empno" and bindName "EMPNO".
	        param.name = (String)column.get("col_name");
	        if (param.name != null) {
		        param.name = param.name.toLowerCase();
	        }
	        param.bindName = (String)column.get("col_name");
	        param.sourceType = "RESPONSE";
	        param.accessMethod = "OUT";
	        
	        param.paramType = (String)column.get("col_type_name");
	        // When the describe gives no type name, the generic name from the block's CASE is used
	        // instead, e.g. col_type 12 gives "DATE", which is passed through
	        // normalizeComplexType.
	        if (NullOrEmpty.nullOrEmpty(param.paramType)) {
	        	param.paramType = types.normalizeComplexType((String)column.get("col_type_gen_name"));
	        }
	        
            param.accessMethod = "OUT";
            param.comments = "";
	        paramList.add(param);
		}
		return paramList;
	}

	/**
	 * Parses the bound query with DBMS_SQL but does not execute it, then describes its columns and
	 * appends one JSON record per column, each ending in a comma. For two columns the text reads
	 * '{"cols":[{...},{...},'; the substr then drops the final comma and ']}' closes it, giving
	 * '{"cols":[{...},{...}]}'. col_null_ok is written as the string "true" or "false".
	 */
	private static final String QUERY_COLUMNS_META =
			"DECLARE\n" + 
			" c           NUMBER;\n" + 
			" d           NUMBER;\n" + 
			" col_cnt     INTEGER;\n" + 
			" f           BOOLEAN;\n" + 
			" rec_tab     DBMS_SQL.DESC_TAB3;\n" + 
			" col_num    NUMBER;\n" + 
			" l_json     varchar2(32000) :='{\"cols\":[';\n" + 
			" function print_rec(rec in DBMS_SQL.DESC_REC3) return varchar2 as\n" + 
			" BEGIN\n" + 
			"   return '{'||\n" + 
			"   '\"col_name\" : \"'||rec.col_name||'\",'\n" + 
			"   || '\"col_type_name\" : \"'||rec.col_type_name||'\",'\n" + 
			"   ||'\"col_type_name_len\" : \"'|| rec.col_type_name_len||'\",'\n" + 
			"   ||'\"col_type\" : \"'||rec.col_type||'\",'\n" + 
			"   ||'\"col_type_gen_name\" : \"'||case\n" + 
			"   when rec.col_type = 1 then 'VARCHAR2'\n" + 
			"   when rec.col_type = 2 then 'NUMBER'\n" + 
			"   when rec.col_type = 8 then 'LONG'\n" + 
			"   when rec.col_type =  9 then 'VARCHAR'\n" + 
			"   when rec.col_type =  11 then 'ROWID'\n" + 
			"   when rec.col_type =  12 then 'DATE'\n" + 
			"   when rec.col_type =  23 then 'RAW'\n" + 
			"   when rec.col_type =  69 then 'ROWID'\n" + 
			"   when rec.col_type =  96 then 'CHAR'\n" + 
			"   when rec.col_type =  100 then 'BINARY_FLOAT'\n" + 
			"   when rec.col_type =  101 then 'BINARY_DOUBLE'\n" + 
			"   when rec.col_type =  105 then 'MLSLABEL'\n" + 
			"   when rec.col_type =  106 then 'MLSLABEL'\n" + 
			"   when rec.col_type =  112 then  'CLOB'\n" + 
			"   when rec.col_type =  113 then 'BLOB'\n" + 
			"   when rec.col_type =  114 then 'BFILE'\n" + 
			"   when rec.col_type =  115 then 'CFILE'\n" + 
			"   when rec.col_type =  178 then 'TIME'\n" + 
			"   when rec.col_type =  179 then 'TIME WITH TIME ZONE'\n" + 
			"   when rec.col_type =  180 then 'TIMESTAMP'\n" + 
			"   when rec.col_type =  181 then 'TIMESTAMP WITH TIME ZONE'\n" + 
			"   when rec.col_type =  208 then 'UROWID'\n" + 
			"   when rec.col_type =  231 then 'TIMESTAMP WITH LOCAL TIME ZONE'\n" + 
			"   when rec.col_type =  182 then 'INTERVAL YEAR TO MONTH'\n" + 
			"   when rec.col_type =  183 then 'INTERVAL DAY TO SECOND'\n" + 
			"   when rec.col_type =  119 then 'JSON'\n" + 
			"   else 'OTHER'\n" + 
			"end||'\",'\n" + 
			"   ||'\"col_null_ok\" : \"'|| case when rec.col_null_ok then 'true' else'false' end || '\"'\n" + 
			"   ||'},';\n" + 
			" END;\n" + 
			"BEGIN\n" + 
			" c := DBMS_SQL.OPEN_CURSOR;\n" + 
			" DBMS_SQL.PARSE(c, :query, DBMS_SQL.NATIVE);\n" + 
			" --d := DBMS_SQL.EXECUTE(c);\n" + 
			" DBMS_SQL.DESCRIBE_COLUMNS3(c, col_cnt, rec_tab);\n" + 
			"/*\n" + 
			"* Following loop could simply be for j in 1..col_cnt loop.\n" + 
			"* Here we are simply illustrating some PL/SQL table\n" + 
			"* features.\n" + 
			"*/\n" + 
			" col_num := rec_tab.first;\n" + 
			" IF (col_num IS NOT NULL) THEN\n" + 
			"   LOOP\n" + 
			"     l_json := l_json || print_rec(rec_tab(col_num));\n" + 
			"     col_num := rec_tab.next(col_num);\n" + 
			"     EXIT WHEN (col_num IS NULL);\n" + 
			"   END LOOP;\n" + 
			" END IF;\n" + 
			"l_json := substr(l_json,0,length(l_json)-1) || ']}';\n" + 
			" DBMS_SQL.CLOSE_CURSOR(c);\n" + 
			" :json_columns := l_json;\n" + 
			"END;\n"
		;

    private final Statement querycolumnsMeta;

}
