package oracle.schema.analysis.charDistribution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

public class SQLColumnCharDistribution {
	public static final int analysisChars=25;
	private static final String queryFormat="with st as (select %s, count(*) cs from %s group by %s),x as (select rownum r from dual connect by rownum < ?) select x.r, substr(TO_CHAR(%s), x.r, 1), sum(cs) cs from st, x group by x.r, substr(TO_CHAR(%s), x.r, 1)order by 1, 2";
	private static final String queryFormatR="with st as (select %s, count(*) cs from %s group by %s),x as (select rownum r from dual connect by rownum < ?) select x.r, substr(REVERSE(TO_CHAR(%s)), x.r, 1), sum(cs) cs from st, x group by x.r, substr(REVERSE(TO_CHAR(%s)), x.r, 1)order by 1, 2";
	private static final String queryFormatD="(select * from (with st as (select %s le, count(*) cs from %s group by %s),x as (select rownum r from dual connect by rownum < ?) select x.r, substr(le, x.r, 1), sum(cs) csle, 0  from st, x group by x.r,substr(le, x.r, 1))) UNION"+
			"(select * from (with st as (select REVERSE(TO_CHAR(%s)) ri, count(*) cs from %s group by %s),x as (select rownum r from dual connect by rownum < ?) select x.r, substr(ri, x.r, 1), sum(cs) csri, 1 from st, x group by x.r,substr(ri, x.r, 1))) order by 1, 2";
	public static ArrayList<CharDistribution> getColumnCharDistribution(Connection conn, String tableName, String columnName ) {
		ArrayList<CharDistribution> res=new ArrayList<CharDistribution>();
	    String query=String.format(queryFormatD, columnName, tableName, columnName, columnName, tableName, columnName);
	    executeQuery(conn, res, query);	 		
		return res;
	}
	private static void executeQuery(Connection conn, ArrayList<CharDistribution> res, String query) {
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,
		          ResultSet.TYPE_FORWARD_ONLY,
		          ResultSet.CONCUR_READ_ONLY)) {
		    preparedStatement.setInt(1, analysisChars);
		    preparedStatement.setInt(2, analysisChars);
		    preparedStatement.setQueryTimeout(1000);
		    try (ResultSet rs = preparedStatement.executeQuery()) {
		    	while(rs.next()){
		    		  int pos=rs.getInt(1);
		    		  String cs=rs.getString(2);
		    		  long cnt=rs.getLong(3);
		    		  int dir=rs.getInt(4);
		    		  CharDistribution r=new CharDistribution(pos, cs, cnt, dir);
		    		  res.add(r);
		    	}
		    }catch (Exception ex){
		      AnalysisLogger.logError("SQLColumnCharDistribution.rs("+query+") was aborted due to Exception: "+ex.getMessage());
		    }
		  }
		  catch(Exception e){
		    AnalysisLogger.logError("SQLColumnCharDistribution.pr("+query+") was aborted due to Exception: "+e.getMessage());
		  }
		res.trimToSize();
		// drop trailing entries whose character is NUL or whitespace
		int maxPos=res.size();
		for( int i=res.size()-1; i>=0&&(res.get(i).c=='\u0000'||Character.isWhitespace(res.get(i).c)); i--){
		    maxPos=i;
		}
		for( int i=res.size()-1; i>=maxPos; i--){
			    res.remove(i);
			}
		res.trimToSize();
	}

	public static HashMap<String, ArrayList<CharDistribution>> getColumnsCharDistribution(Connection conn, String tableName, String[] columnNames) {
		ArrayList<CharDistribution> tmp=null;
		HashMap<String, ArrayList<CharDistribution>> res=new HashMap<String, ArrayList<CharDistribution>>();
		for( String columnName:columnNames ) {
		  tmp=getColumnCharDistribution(conn, tableName, columnName);
		  res.put(columnName, tmp);
		}
		return res;
	}
	
	public static HashMap<String, ArrayList<CharDistribution>> getColumnsCharDistribution(Connection conn, String tableName, ArrayList<String> columnNames) {
	    ArrayList<CharDistribution> tmp=null;
	    HashMap<String, ArrayList<CharDistribution>> res=new HashMap<String, ArrayList<CharDistribution>>();
	    for( String columnName:columnNames ) {
	      tmp=getColumnCharDistribution(conn, tableName, columnName);
	      res.put(columnName, tmp);
	    }
	    return res;
	}

	public static ArrayList<String> queryObjectColumnNames(Connection conn, String object) {
		ArrayList<String> res=new ArrayList<String>();
		String query="select * from "+object+" where rownum<?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,
			          ResultSet.TYPE_FORWARD_ONLY,
			          ResultSet.CONCUR_READ_ONLY)) {
			    preparedStatement.setInt(1, 1);
			    try (ResultSet rs = preparedStatement.executeQuery()) {
		            ResultSetMetaData md = rs.getMetaData();
		            for(int i=1;i<=md.getColumnCount();i++) {
		            	res.add(md.getColumnName(i));
		            }
		         }catch (Exception ex){
					AnalysisLogger.logError("queryObjectColumnNames.rs("+query+") was aborted due to Exception: "+ex.getMessage());
				}
			} catch(Exception e){
				AnalysisLogger.logError("queryObjectColumnNames.pr("+query+") was aborted due to Exception: "+e.getMessage());
			}
		return res;
	}

	public static HashMap<String, Integer> getColumnValues(Connection conn, String tableName, String columnName) {
		HashMap<String, Integer> res=new HashMap<String, Integer>();
		String queryTemplate="select %s,count(%s) cnt from %s group by %s";
	    String query=String.format(queryTemplate, columnName,columnName, tableName, columnName);
	    try (PreparedStatement preparedStatement = conn.prepareStatement(query,
		          ResultSet.TYPE_FORWARD_ONLY,
		          ResultSet.CONCUR_READ_ONLY)) {
		    try (ResultSet rs = preparedStatement.executeQuery()) {
		    	while(rs.next()){
		    		String key=rs.getString(1);
		    		int value=rs.getInt(2);
		    		res.put(key, value);
		    	}
		    }catch (Exception ex){
		       AnalysisLogger.logError("getColumnValues.rs("+query+") was aborted due to Exception: "+ex.getMessage());
		    }
		  }
		  catch(Exception e){
			AnalysisLogger.logError("getColumnValues.pr("+query+") was aborted due to Exception: "+e.getMessage());
		  }
		return res;
	}

}
