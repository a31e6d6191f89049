/*
 * Renders a JDBC result set as CSV text: a header of column names, then up to 10000 rows whose
 * values are stringified and quoted where needed. Each fetched row goes to jsCallback, and
 * isSilent suppresses row output and appends a marker line.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class CsvRenderer extends TableRenderer {

  public CsvRenderer(BackgroundParser parser) {
    super(parser);
  }

  @Override
  public String render(ResultSet rs, Connection conn) throws Exception {
    ResultSetMetaData rsmd = rs.getMetaData();
    StringBuilder ret = new StringBuilder();
    int cols = rsmd.getColumnCount();
    // Header first
    for(int i=1; i<=cols; i++){
      ret.append((1<i?",":"")+rsmd.getColumnName(i));
    }
    ret.append("\n");
    // All the rows then
    int line = 0;
    // The limit is tested after next(), so the 10001st row is fetched but not rendered. line
    // reaches the callback 1-based.
    while(rs.next() && line++<10000){
      jsCallback(rs, conn, line);
      if(isSilent) continue;
      for(int i=1; i<=cols; i++){
        Object obj = rs.getObject(i);
        String stringValue = DataTypesUtil.stringValueChecked(obj,conn);
        ret.append((1<i?",":"")+quoteCsv(stringValue));
      }
      ret.append("\n");
    }
    if(isSilent) ret.append("... (silent mode)\n");
    return ret.toString();
  }

  private static String quoteCsv(String value) {
    if (value == null) return value;
    if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) return value;
    // Embedded quotes are doubled: a"b becomes "a""b".
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }
  
}
