package oracle.ml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.ml.oson.BsonOsonCodecFactory;

import org.bson.BsonValue;

/**
 * The state shared by every connection of the listener: cursors,
 * transactions, parameters, reply and cursor numbers, privileges.
 */
public class MongoServer
{
  static final Logger LOG = Logger.getLogger(MongoServer.class.getName());

  /** Idle time (ms) after which a cursor is closed. */
  static final long CURSOR_TIMEOUT = 10 * 60 * 1000L;

  final Map<String, BsonValue> mongoParameters = new ConcurrentHashMap<>();

  private final Map<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
  private final Map<String, MongoTransaction> transactions = new ConcurrentHashMap<>();
  /**
   * A plain HashMap: it is only touched inside the synchronized createPrivilege.
   */
  private final Map<String, MongoPrivilege> privileges = new HashMap<>();
  private final AtomicInteger replyId = new AtomicInteger();
  /**
   * incrementAndGet starts at 1, so cursor number 0 is never issued.
   */
  private final AtomicLong cursorId = new AtomicLong();
  private final AtomicLong securityTimestamp = new AtomicLong();
  /**
   * nanoTime has meaning only as a difference, e.g. for uptime.
   */
  private final long startTimeNanos = System.nanoTime();

  public static String renderException(Throwable t)
  {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /** A database is the schema of its upper-cased name. */
  public static String schemaFromDb(String db)
  {
    // "sales" gives "SALES". The round trip loses case: "MyDb" becomes "MYDB", then "mydb".
    return db == null ? null : db.toUpperCase();
  }

  public String dbFromSchema(String schema)
  {
    return schema == null ? null : schema.toLowerCase();
  }

  /** The name as the database reports it. */
  public String nameFromCache(String name)
  {
    return name;
  }

  public static DocumentCodecFactory createTranscoderFactory()
  {
    return new BsonOsonCodecFactory();
  }

  /** The identity of this machine, which ids may include; not used by a single server. */
  public void setMachineIdentity(byte[] id)
  {
  }

  /** Reserves count reply ids; returns the one before the first. */
  public int assignReplyId(int count)
  {
    // getAndAdd returns the old value. Example: counter 5 with count 3 returns 5, leaves 8, and
    // the ids 6 to 8 are the caller's.
    return replyId.getAndAdd(count);
  }

  public long assignCursor()
  {
    // Idle cursors are swept only when a new cursor is assigned; there is no timer.
    closeIdleCursors();
    return cursorId.incrementAndGet();
  }

  private void closeIdleCursors()
  {
    long limit = System.currentTimeMillis() - CURSOR_TIMEOUT;
    for (Iterator<MongoCursor> i = cursors.values().iterator(); i.hasNext();)
    {
      MongoCursor c = i.next();
      // Only cursors whose lock is free without waiting are closed; cursors in use are skipped
      // until a later sweep.
      if (c.getLastUsedTime() < limit && c.getLock(MongoCursor.NO_WAIT))
      {
        i.remove();
        close(c);
      }
    }
  }

  /** Closes the cursor; a failure is logged. */
  static void close(MongoCursor c)
  {
    // IOException is logged, not thrown, so callers cleaning up several cursors continue.
    try
    {
      c.close();
    }
    catch (IOException e)
    {
      LOG.warning(e.getMessage());
    }
  }

  public MongoCursor getCursor(long num)
  {
    return cursors.get(num);
  }

  public void putCursor(MongoCursor cursor)
  {
    // Keyed by the cursor's own number; a cursor with the same number replaces the old one.
    cursors.put(cursor.getNumber(), cursor);
  }

  public MongoCursor removeCursor(long num)
  {
    return cursors.remove(num);
  }

  public boolean closeCursor(long num)
  {
    // Removed before closing so no other thread can fetch it while it is closed.
    MongoCursor c = cursors.remove(num);
    if (c != null)
      close(c);
    return c != null;
  }

  public MongoTransaction getTransaction(String key)
  {
    return transactions.get(key);
  }

  public void putTransaction(MongoTransaction txn)
  {
    transactions.put(txn.getSessionKey(), txn);
  }

  public MongoTransaction removeTransaction(String key)
  {
    return transactions.remove(key);
  }

  /** The databases: the schemas of the database, lower-cased. */
  public List<String> getDatabaseNames(MongoSharedServices shared)
  {
    ArrayList<String> names = new ArrayList<>();
    // On SQLException the names read so far are returned and the error is only logged.
    try (Connection conn = shared.getConnectionManager().getConnection(null);
         Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("select username from all_users order by username"))
    {
      while (rs.next())
      {
        String schema = rs.getString(1);
        // SYS and PUBLIC are never listed as databases.
        if (!schema.equals("SYS") && !schema.equals("PUBLIC"))
          names.add(dbFromSchema(schema));
      }
    }
    catch (SQLException e)
    {
      LOG.warning(e.getMessage());
    }
    return names;
  }

  /** The privilege shared by every login of the same user. */
  public synchronized MongoPrivilege createPrivilege(MongoPrivilege priv)
  {
    // Keyed "db.user". The first instance wins and the argument is dropped if one exists, so
    // callers must use the returned object.
    return privileges.computeIfAbsent(priv.dbname + "." + priv.username, k -> priv);
  }

  public long getSecurityTimestamp()
  {
    return securityTimestamp.get();
  }

  /** Users or roles changed: logins read their roles again. */
  public void markSecurityOp()
  {
    // Wall-clock milliseconds.
    securityTimestamp.set(System.currentTimeMillis());
  }

  public long getStartTimeNanos()
  {
    return startTimeNanos;
  }
}
