package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import javax.sql.DataSource;

import oracle.jdbc.driver.PhysicalConnection;
import oracle.ml.generic.GrantManager;

/**
 * Hands out JDBC connections of the server's pool, set to the schema of a Mongo database.
 */
public class MongoConnectionManager
{
  private final DataSource pool;

  MongoConnectionManager(DataSource pool)
  {
    this.pool = pool;
  }

  /**
   * A connection whose current schema is the given one; the pool user's own
   * schema when schema is null; null when the schema does not exist.
   */
  public Connection getConnection(String schema) throws SQLException
  {
    // The borrowed connection is closed on every path that does not return it, so a missing schema
    // or a failing statement leaks nothing.
    Connection conn = pool.getConnection();
    try
    {
      if (schema != null)
      {
        // A missing schema yields null rather than an SQLException.
        if (!new GrantManager(conn).exists(schema))
        {
          conn.close();
          return null;
        }
        try (Statement st = conn.createStatement())
        {
          // The name is a quoted identifier with inner quotes doubled, so its case is kept
          // exactly: a"b becomes "a""b".
          st.execute("alter session set current_schema = \"" + schema.replace("\"", "\"\"") + "\"");
        }
      }
      // AUTH_DB_ID carries the JDBC URL of the pooled connection.
      return new PhysicalConnection(conn,
          Collections.singletonMap("AUTH_DB_ID", conn.getMetaData().getURL()));
    }
    catch (SQLException e)
    {
      conn.close();
      throw e;
    }
  }

  /** Signs a database user in: a connection with those credentials, or an SQLException. */
  public Connection getConnection(String user, String password) throws SQLException
  {
    return pool.getConnection(user, password);
  }

  /** Requests a second that the server accepts: no limit. */
  public long getRequestRate()
  {
    // rateCheck refuses only a rate strictly above this, so Long.MAX_VALUE never refuses.
    return Long.MAX_VALUE;
  }
}
