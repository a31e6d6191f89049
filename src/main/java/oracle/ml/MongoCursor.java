package oracle.ml;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;

/**
 * 
 * This is the context for a cursor of query results. It is used to page through
 * the data, and hold the session a cursor is associated with. The session has
 * all the user information necessary to keep processing documents based on
 * privileges.
 * 
 */
public class MongoCursor implements Closeable
{

  private MongoSodaHandler  dbHandler  = null;
  private MongoSession      session    = null;

  // The cursor number and the names of the collection and database
  // (if any) for the cursor. If there is no specific collection and/or
  // database (e.g. empty cursor), then the values are null.
  //
  private final long        cursorID;
  private final String      collName;
  private final String      schemaName;
  private String            systemCollName;

  // The starting row number. If this runs off the expected number of
  // rows, then the cursor is done.
  //
  private long              nextRowNum           = 0;

  // If true, the "@key" values in a document are removed when
  // enumerated with MongoDB.
  //
  private boolean           removeKeys           = false;

  // If true, then a doc will always have an "@key" value. It does
  // not really matter if removeKeys is true.
  //
  private boolean           missingKeys          = false;

  // The security level if there is credentials information for the cursor.
  private long              privilegeLevel       = 0L;

  /**
   * The current iterator of objects. If iter is not null, then the array
   * of values has been prefetched. After the entire array is processed,
   * the cursor is moved to next state. If iterSize is non-zero, then
   * the cursor is either active (iter is not null) or on deck (cursor
   * is not null).
   */
  private volatile Iterator<BsonDocument>         iter    = null;

  // The cursor of OracleDocs. These need to be filtered before being
  // returned. 
  private volatile OracleCursor                   cursor  = null;

  // The cursor for an aggregation pipeline.
  private volatile PipelineStage  aggPipe          = null;

  // This is used by the async aggregation pipeline
  private volatile boolean        hasNext          = false;

  // The length of iter.
  private volatile int            iterSize         = 0;

  // The last time the context was used (in msecs). This is used for
  // cursor aging.
  private volatile long           lastUsedTime     = 0L;

  // This cursor is incomplete. This happens when the session that
  // created this cursor is terminated.
  //
  private boolean                 incomplete       = false;

  // Only one thread can use this cursor.
  private final ReentrantLock     lock             = new ReentrantLock();

  // Locking constants
  public  final static int  NO_WAIT = 0;
  public  final static int  WAIT_INDEFINITELY = -1;
  public  final static int  SHORT_WAIT = 1;

  /**
   * Create a cursor that uses a database table and collection. The cursor
   * iterates through all documents in the collection.
   * 
   * @param cursorID The cursor identifier (used for getMore/killCursors)
   * @param collName The name of the collection for the cursor.
   * @param dbHandler The handler for the database of the cursor.
   * @param cursor The cursor used to access documents.
   */
  public MongoCursor(long                 cursorID,
                     String               collName,
                     MongoSodaHandler     dbHandler,
                     OracleCursor         cursor)
  {
    this.cursorID   = cursorID;
    this.cursor     = cursor;
    this.dbHandler  = dbHandler;
    this.collName   = collName;
    this.schemaName = dbHandler.getSchemaName();
    touch(System.currentTimeMillis());
  }

  /**
   * Create a cursor from the results of an aggregation pipeline.
   * 
   * @param cursorID The cursor ID assigned to the cursor.
   * @param collName The name of the collection, if any.
   * @param stage The last stage of the pipeline.
   */
  public MongoCursor(long            cursorID,
                     MongoSodaHandler dbHandler,
                     String          collName,
                     PipelineStage   stage)
  {
    this.cursorID   = cursorID;
    this.aggPipe    = stage;
    this.dbHandler  = dbHandler;
    this.collName   = collName;
    this.schemaName = dbHandler.getSchemaName();
    touch(System.currentTimeMillis());  
  }

  /**
   * Create a new cursor to hold database records
   *
   * @param cursorID The cursor ID assigned to the cursor.
   * @param list The array of records. The values of the array are
   * immutable.
   */
  public MongoCursor(long cursorID, List<BsonDocument> list, String schema)
  {
    this.cursorID   = cursorID;
    this.iter       = list.iterator();
    this.iterSize   = list.size();
    this.collName   = null;
    this.schemaName = schema;
  }

  public MongoCursor(long cursorID, List<BsonDocument> list)
  {
    this(cursorID, list, null);
  }

  public MongoCursor(long cursorID, BsonDocument doc)
  {
    this(cursorID, Collections.singletonList(doc));
  }

  public MongoCursor(long cursorID)
  {
    this(cursorID, Collections.EMPTY_LIST);
  }

  public void setSession(MongoSession sess)
  {
    session = sess;
  }

  public boolean checkSession(MongoSession sess)
  {
    if(session == sess)
      return true;
    if(session == null || sess == null)
      return false;
    return session.equals(sess);
  }

  public void setPrivilegeLevel(long lvl) 
  {
    privilegeLevel = lvl;
  }

  public long getPrivilegeLevel()
  { 
    return privilegeLevel;
  }

  public void setKeyRemoval(boolean removeKeys)
  {
    this.removeKeys = removeKeys;
  }

  public void setKeyMissing(boolean missingKeys)
  {
    this.missingKeys = missingKeys;
  }

  /**
   * Set if the cursor is incomplete based on its internal state. This is
   * used to indicate that the cursor was abruptly terminated based on
   * the session, and returned an abnormal amount of documents.
   * @throws MongoSodaException
   */
  public void setIncomplete() throws MongoSodaException
  {
    if(cursor != null)
    {
      incomplete = false;

      try
      {
        if (cursor.hasNext())
          incomplete = true;

        cursor.close();
      }
      catch(IOException e)
      {
        throw new MongoSodaException(e);
      }
      catch (OracleException oe)
      {
        throw new MongoSodaException(oe);
      }
      finally
      {
        cursor = null;
      }
    }
    // The aggregation pipeline cursor cannot be set to incomplete
  }

  /**
   * Set the row number of the first physical row. This is set by whatever
   * issues the OracleCursor when a cursor is created or reprocessed. This
   * can be used by the terminal stage of an aggregation to prefetch/queue
   * next rows.
   */
  public void setFirstRowNumber(long offset)
  {
    nextRowNum = offset;
  }

  public MongoSodaHandler getSodaHandler()
  {
    return dbHandler;
  }

  /**
   * Return if the cursor has a connection. A cursor doesn't have to have
   * a connection, and it won't if the result set was fully generated.
   */
  public boolean hasConnection()
  {
    return (cursor != null);
  }

  public int getIterationSize()
  {
    return iterSize;
  }

  public long getNumber()
  {
    return cursorID;
  }

  public String getCollectionName()
  {
    return collName;
  }

  public String getSchemaName()
  {
    return schemaName;
  }

  public String getSystemCollectionName()
  {
    return systemCollName;
  }
  void setSystemCollectionName(String name)
  {
    systemCollName = name;
  }

  /**
   * Get the next row number for the cursor.
   */
  public long getNextRowNumber()
  {
    return nextRowNum;
  }
  
  /**
   * Filter a JSON document based on the OracleDocument and the current cursor 
   * "removeKeys" and "missingKeys" flags
   * @param odoc OracleDocument
   * @return The BsonDocument for the OracleDocument
   */
  private BsonDocument jsonToBson(OracleDocument odoc) 
                                        throws OracleException, 
                                               MongoSodaException
  {
    String key = removeKeys ? null : odoc.getKey();
    if (dbHandler == null)
      throw new MongoSodaException(MongoMessage.EX_INTERNAL);
    BsonDocument bdoc = dbHandler.convertDocumentToBson(
                            odoc, key, removeKeys || missingKeys);
    
    if (bdoc == null)
    {
      if (key == null) 
      {
        return MongoContext.EMPTY_DOCUMENT;
      }
      bdoc = new BsonDocument();
      BsonJsonUtils.insertKey(bdoc, key);
    }

    return bdoc;
  }

  /**
   * Return the next object from the result set. The object is non-null.
   * @return The next object. Null if no more objects exist.
   */
  public BsonDocument next() throws MongoSodaException
  {
    // The next row from an iteration. These should have row locks and be
    // read without the need to synchronize.

    while (iter != null)
    {
      if (iter.hasNext())
      {
        nextRowNum++;
        return iter.next();
      }
      int prefetchSize = iterSize;
      iter = null;
      iterSize = 0;
      // If the iteration is exhausted, dump the next list of rows if
      // the previous iteration didnt't exhaust the entire set.
      if (prefetchSize > 0)
        prefetch(prefetchSize);
    }

    // This cursor has a JDBC connection
    if (cursor != null)
    {      
      try
      {
        BsonDocument bdoc = null;
        OracleDocument doc = cursor.next();

        if (doc != null)
        {
          bdoc = jsonToBson(doc);
          nextRowNum++;
        }

        return bdoc;
      }
      catch (OracleException e)
      {
        throw new MongoSodaException(e);
      }
    }

    // This cursor wraps an aggregation pipeline. Call the next()
    // method and return the associated document. Null indicates
    // that the cursor is exhausted.
    //
    if (aggPipe != null)
    {
      BsonDocument doc = aggPipe.next();

      if (doc != null)
        nextRowNum++;

      hasNext = false;
      return doc;
    }

    if (incomplete)
      throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE,
                                   Long.toString(cursorID));
    return null;
  }

  public boolean hasNext() throws MongoSodaException
  {
    if (iter != null && iter.hasNext())
      return true;

    if (cursor != null)
    {
      try
      {
        return cursor.hasNext();
      }
      catch (OracleException oe)
      {
        throw new MongoSodaException(oe);
      }
    }

    // Multi-threaded aggregates use asynchronous queues, so there is no
    // way to know if a document is available or not, short of trying
    // a document.
    //
    if (aggPipe != null)
    {
      if (hasNext)
        return true;
      hasNext = aggPipe.hasNext();
      return hasNext;
    }
    
    if (incomplete)
      throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE,
                                   Long.toString(cursorID));
    return false;
  }

  /**
   * Prefetch documents from the RS. This should be called only from next().
   * Returns the number of prefetched documents. It would be asking
   * for trouble to handle prefetching from multiple sources without a locking
   * scheme, so let's not.
   * @param nrows The number of rows to prefetch.
   * @throws MongoSodaException If there are errors fetching or closing
   * the cursor.
   */
  public int prefetch(int nrows) throws MongoSodaException
  {
    int n = 0;

    if (cursor == null) return 0;

    // Make a list to hold prefetched rows
    ArrayList<BsonDocument> arr = new ArrayList<BsonDocument>(nrows);

    // Carry over any rows left in the current iteration
    while (iter != null)
    {
      if (iter.hasNext())
      {
        arr.add(iter.next());
        n++;
        continue;
      }
      iter = null;
    }

    try
    {
      while (n < nrows)
      {
        OracleDocument doc = cursor.next();

        if (doc == null) break;
        arr.add(jsonToBson(doc));
        n++;
      }

      // If there are fewer than nrows, then close the cursor (or at
      // least trash the SQL cursor). The cursor is done.
      //
      if (n < nrows)
      {
        cursor.close();
        if (dbHandler != null)
          dbHandler.closeCursor();
        cursor = null;
      }
     }
     catch (OracleException e)
     {
       throw new MongoSodaException(e);
     }
     catch (IOException e)
     {
       throw new MongoSodaException(e);
     }

    if (n > 0)
    {
      iter = arr.iterator();
      iterSize = n;
    }

    return n;
  }

  /**
   * Touch the cursor to update the last used time.
   */
  public void touch(long tstamp)
  {
    lastUsedTime = tstamp;
  }

  /**
   * Get the time when the cursor was last used.
   * @return The time cursor was last touched (in msecs).
   */
  public long getLastUsedTime()
  {
    return lastUsedTime;
  }

  /**
   * Unlock the cursor. This should be called by the lock owner
   */
  public void unlock()
  {
    if (lock.isHeldByCurrentThread())
      lock.unlock();
  }

  /**
   * Try to lock the cursor. If successful, then the lock is set until
   * the unlock() method is called.
   * @param waitTime -1 if to wait until a lock is accessible; 0 if
   *                 the function will fail if the lock is currently
   *                 being used, or a positive number if higher than 0
   *                 to indicate max milliseconds the thread will try to
   *                 lock the cursor before failing.
   */
  public boolean getLock(int waitTime)
  {
    if (waitTime < 0)
    {
      lock.lock();
      return true;
    }

    boolean gotLock;

    try 
    {
      if (waitTime == 0)
        gotLock = lock.tryLock();
      else
        gotLock = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
    }
    catch(InterruptedException e)
    {
      gotLock = false;
    }

    return gotLock;
  }

  /**
   * Close the cursor but don't unregister with the transaction
   */
  public void txnClose() throws IOException
  {
    if (aggPipe != null)
    {
      try
      {
        aggPipe.close();
      }
      catch(MongoSodaException e)
      {
        throw new IOException(e);
      }
    }

    // Alternately, release the array of records
    iter = null;
    cursor = null;
    aggPipe = null;
    iterSize = 0;
    // Mark the cursor as done
    lastUsedTime = -1;
  }

  /**
   * Close the cursor. If still bound to a JDBC cursor, it is closed.
   * If it has an aggregation pipeline, then the pipeline is closed.
   * If multiple threads are operating on the cursor, it's cleared
   * out. This operation is called with the agent lock on, so the
   * cursor is safe from being accessed from other threads.
   */
  @Override
  public void close() throws IOException
  {
    try
    {
      getLock(WAIT_INDEFINITELY);
  
      if (cursor != null)
        cursor.close();
      // If we're bound to a connection, release it now
      if (dbHandler != null)
      {
        dbHandler.closeCursor();
        dbHandler.closeIfUnmanaged();
      }
  
      if (aggPipe != null)
      {
        try
        {
          aggPipe.close();
        }
        catch(MongoSodaException e)
        {
          throw new IOException(e);
        }
      }
  
      // Also release the array of records
      iter = null;
      cursor = null;
      iterSize = 0;
  
      // Mark the cursor as done
      lastUsedTime = -1;
    }
    finally
    {
      unlock();
    }
  }
}
