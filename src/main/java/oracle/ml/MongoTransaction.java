/*
 * Tracks one session's multi-statement transaction. It is keyed by the hex form of the lsid and
 * carries the transaction number and an absolute expiry time. Cursors opened in the transaction
 * are registered here by number, and the SQL work runs on a handler that is attached after
 * construction. endTransaction first closes the cursors, then ends the SQL transaction and
 * releases the handler. The cursor methods and endTransaction synchronize on the instance, so they
 * do not interleave.
 */
package oracle.ml;

import java.io.IOException;
import java.util.HashMap;

import oracle.json.util.ByteArray;

/**
 * A multi-statement transaction of a session: one SQL transaction on the
 * connection of its handler, and the cursors opened in it.
 */
public class MongoTransaction
{
  private final String sessionKey;
  private final long txnNumber;
  /**
   * Absolute deadline in milliseconds: a transaction created at 1,000,000 with timeout 60,000
   * expires at 1,060,000.
   */
  private final long expires;
  private final HashMap<Long, MongoCursor> cursors = new HashMap<>();
  private MongoSodaHandler handler;

  public MongoTransaction(byte[] lsid, long txnNumber, long timeout)
  {
    this.sessionKey = ByteArray.rawToHex(lsid);
    this.txnNumber = txnNumber;
    this.expires = System.currentTimeMillis() + timeout;
  }

  /** Commits or rolls back, closes the cursors and releases the connection. */
  public synchronized void endTransaction(boolean commit) throws MongoSodaException
  {
    // Each cursor is closed inside its own try, so an IOException from one is only logged and the
    // remaining cursors still close.
    for (MongoCursor c : cursors.values())
    {
      try
      {
        c.txnClose();
      }
      catch (IOException e)
      {
        MongoSodaManager.log.warning(e.getMessage());
      }
    }
    cursors.clear();
    // With no handler attached, for example on a second call, only the cursor list is cleared.
    if (handler != null)
    {
      try
      {
        handler.endTransaction(commit);
      }
      finally
      {
        // Runs in finally, so the handler is closed and detached even when ending the SQL
        // transaction throws; isTxnValid is false from then on.
        handler.close();
        handler = null;
      }
    }
  }

  public synchronized MongoCursor getCursor(long num)
  {
    return cursors.get(num);
  }

  public synchronized void putCursor(MongoCursor cursor)
  {
    cursors.put(cursor.getNumber(), cursor);
  }

  public synchronized MongoCursor removeCursor(long num)
  {
    return cursors.remove(num);
  }

  public MongoSodaHandler getHandler()
  {
    return handler;
  }

  public void setHandler(MongoSodaHandler handler)
  {
    this.handler = handler;
  }

  public String getSessionKey()
  {
    return sessionKey;
  }

  public long getTxnNumber()
  {
    return txnNumber;
  }

  public boolean isTxnValid()
  {
    // Valid only while a handler is attached and the deadline has not passed.
    return handler != null && System.currentTimeMillis() < expires;
  }
}
