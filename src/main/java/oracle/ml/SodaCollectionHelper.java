package oracle.ml;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * SodaCollectionHelper implements service functions for OracleCollections.
 * Which are only used internally within the SODA API overlay.
 *
 * This is specialized for NOSQL (MongoDB) because of the storage mapping.
 * This works almost entirely through SQL.
 */
public final class SodaCollectionHelper {

  static final java.util.logging.Logger log =
    java.util.logging.Logger.getLogger(SodaCollectionHelper.class.getName());

  private final String collectionName;
  private final Connection conn;

  private String dbSchema = null;
  private String dbObjectName = null;
  private String keyColumnName = null;
  private String contentColumnName = null;
  private boolean isBinary = true;
  private boolean isLob = true;
  private boolean isNatChar = false;

  /**
   * Constructor for SODA collection support (including MongoDB).
   */
  public SodaCollectionHelper(String collectionName, Connection conn) {
    this.collectionName = collectionName;
    this.conn = conn;
  }

  /**
   * Set the DB schema name for SODA (internal).
   */
  public void setSchemaName(String name) {
    this.dbSchema = name;
  }
  /**
   * Set the Db object name for SODA (internal).
   */
  public void setTableName(String name) {
    this.dbObjectName = name;
  }
  /**
   * Set the key column name for metadata.
   * This is expected to be the quoted version.
   */
  public void setKeyColumnName(String name) {
    this.keyColumnName = name;
  }
  /**
   * Set the content column name for metadata
   * This is expected to be the quoted version.
   */
  public void setContentColumnName(String name) {
    this.contentColumnName = name;
  }
  /**
   * Set the content column type
   */
  public void setContentColumnType(boolean isBinary, boolean isLob, boolean isNatChar) {
    this.isBinary = isBinary;
    this.isLob = isLob;
    this.isNatChar = isNatChar;
  }

  /**
   * Get the statistics for an index using DBMS_SODA_ADMIN.
   */
  public String getIndexStatistics(String indexName, boolean gatherStats) throws SQLException {
    CallableStatement stmt = null;
    String descriptor = null;

    String sqlQuery = "declare\n" + 
    "  DOC  varchar2(32767);\n" +
    "  FLAG boolean := false;\n" +
    "begin\n" +
    "  if (? != 0) then\n" +
    "    FLAG := true;\n" +
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_INDEX_STATISTICS(?, ?, FLAG, DOC);\n" +
    "  ? := DOC;\n" +
    "end;\n";
    try {
      stmt = conn.prepareCall(sqlQuery);
      // The flag is bound as 0 or 1 and turned into a PL/SQL boolean inside the block.
      stmt.setInt(1, gatherStats ? 1 : 0);
      stmt.setNString(2, collectionName);
      stmt.setString(3, indexName);
      // The output must be registered before execute; the block limits DOC to 32767 characters.
      stmt.registerOutParameter(4, Types.VARCHAR);
      stmt.execute();
      descriptor = stmt.getString(4);
      stmt.close();
    } finally {
      closeStatement(stmt, null);
    }
    return descriptor;
  }

  /**
   * Get the statistics for a collection using DBMS_SODA_ADMIN.
   */
  public String getTableStatistics(boolean gatherStats) throws SQLException {
    CallableStatement stmt = null;
    String descriptor = null;

    String sqlQuery = "declare\n" + 
    "  DOC  varchar2(32767);\n" +
    "  FLAG boolean := false;\n" +
    "begin\n" +
    "  if (? != 0) then\n" +
    "    FLAG := true;\n" +
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_COLLECTION_STATISTICS(?, FLAG, DOC);\n" +
    "  ? := DOC;\n" +
    "end;\n";

    try {
      stmt = conn.prepareCall(sqlQuery);
      stmt.setInt(1, gatherStats ? 1 : 0);
      stmt.setNString(2, collectionName);
      stmt.registerOutParameter(3, Types.VARCHAR);
      stmt.execute();
      descriptor = stmt.getString(3);
      stmt.close();
    } finally {
      closeStatement(stmt, null);
    }
    return descriptor;
  }

  /**
   * Get the statistics for a collection using a query
   */
  public StatisticsCarrier getCollectionStats(int sampleSize) throws SQLException {
    StringBuilder sb = new StringBuilder();

    PreparedStatement stmt = null;
    ResultSet rows = null;

    sb.setLength(0);
    sb.append("select count(T1.KEY#), sum(T1.CLEN#)");
    sb.append(" from (select T2.\"");
    // Names are wrapped in double quotes here, so they must be set before this call; an unset
    // field appends the text null.
    sb.append(keyColumnName);
    if (isBinary) {
      sb.append("\" KEY#, length(T2.\"");
    } else if (isLob) {
      // A character LOB's length counts characters, so doubling estimates bytes at two per
      // character: 500 characters give 1000.
      sb.append("\" KEY#, 2*length(T2.\"");
    } else {
      // Non-LOB character columns use lengthb to get the stored byte length directly.
      sb.append("\" KEY#, lengthb(T2.\"");
    }
    sb.append(contentColumnName);
    sb.append("\") CLEN# from \"");
    sb.append(dbSchema);
    sb.append("\".\"");
    sb.append(dbObjectName);
    sb.append("\" T2 fetch next ");
    sb.append(Integer.toString(sampleSize));
    sb.append("rows only) T1");

    String sqltext = sb.toString();

    // Process all document rows
    StatisticsCarrier results = null;
    try {
      stmt = conn.prepareStatement(sqltext);
      rows = stmt.executeQuery();
      // An aggregate returns one row even for an empty table; count is 0 and the null sum reads as
      // 0 through getLong.
      if (rows.next()) {
        int num = rows.getInt(1);
        long sz = rows.getLong(2);
        results = new StatisticsCarrier();
        // The second argument is true only when fewer than sampleSize rows came back; with
        // sampleSize 100 and 40 rows it is true, so the count covers the whole table.
        results.setRows(num, num < sampleSize);
        results.setDataSize(sz);
      }

      rows.close();
      // Nulling the handles keeps the finally block from closing them a second time.
      rows = null;
      stmt.close();
      stmt = null;
    } finally {
      closeStatement(stmt, rows);
    }
    return results;
  }

  // Clean up the statement and result set, logging any close errors
  private void closeStatement(Statement stmt, ResultSet rows)  {
    try {
      if (rows != null) rows.close();
    } catch (SQLException e) {
      log.warning(e.getMessage());
    }
    try {
      if (stmt != null) stmt.close();
    } catch (SQLException e) {
      log.warning(e.getMessage());
    }
  }
}
