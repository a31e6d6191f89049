package oracle.ml;

import jakarta.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DistinctValue;
import oracle.json.common.DocumentCodec;
import oracle.json.common.MetricsCollector;
import oracle.json.util.Pair;
import oracle.ml.generic.GrantManager;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.CollectionAggregationImpl;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleCursorImpl;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.soda.rdbms.impl.WriteResult;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * This API is mostly an interface between the Mongo service and the SODA API,
 * except for a few methods that support functionality not provided by the
 * SODA API.
 */
@SuppressWarnings("deprecation")
public final class MongoSodaHandler {

  // hints
  private static final String HINT_OP_SQL     = "$native";
  private static final String HINT_OP_NATURAL = "$natural";

  /**
   * Read once at class load from the system property oracle.ml.version_check. Any value other than
   * "true" (case ignored) disables the database version check.
   */
  private static final Boolean DATABASE_VERSION_CHECK = Boolean.valueOf(
                                                                System.getProperty("oracle.ml.version_check", "true"));

  static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());
  /**
   * Sentinel for "no limit"; methods map it to Integer.MAX_VALUE before passing a count to SODA.
   */
  public static final int UNLIMITED_ROWS = -1;
  /**
   * Filled by the static initializer from oracle/ml/metadata.json; the three variants differ only
   * in the content column settings.
   */
  private static String METADATA;
  private static String METADATA_19C;
  private static String METADATA_JSON_DOCUMENT;

  private final MongoSharedServices shared;
  private final MongoConfiguration conf;
  private final MetricsCollector metrics;

  private MongoSodaManager manager;
  private enum OPERATION { COMMIT, ROLLBACK}
  private Connection conn = null;
  private Savepoint savePoint = null;
  /**
   * The auto-commit setting the connection had when it was attached; close() restores it before
   * closing.
   */
  private boolean autoCommit = false;
  /**
   * While true, doCommitOrRollback does nothing, so commits and rollbacks happen only through
   * endTransaction or release.
   */
  private boolean inTransaction = false;
  /**
   * Set by write operations. It survives clearBusy inside a transaction or after a lock, so
   * release() can roll that work back.
   */
  private boolean pendingWrite = false;
  private String account = null;
  private String collection = null;
  private OracleDatabaseImpl jdb = null;
  private OracleDatabaseAdmin  dbadmin = null;
  private OracleCollection jcol = null;
  private OracleCollectionAdmin colladmin = null;
  private GrantManager grantmgr = null;
  private DocumentCodec<BsonDocument> BsonJson = null;
  private DocumentCodec<BsonDocument> transcoder = null;
  /**
   * Number of open cursors created by this handler; close() keeps the connection open while it is
   * above zero.
   */
  private int cursor_count = 0;
  /**
   * Taken once when the handler is created. The age of statistics in checkForRefresh is measured
   * against this time, not the time of the call.
   */
  private long currentTime = System.currentTimeMillis();
  /**
   * A negative value opens collections without a cache timeout. A positive value also makes errors
   * evict the current collection from the descriptor caches.
   */
  private long maxCacheTimeout = -1;

  // error codes
  private static final int ORA_INDEX_NOT_EXISTS     = 40760;
  private static final int ORA_FEATURE_UNSUPPORTED  = 29886;
  private static final int ORA_NO_ROWS              = 1403;
  private static final int ORA_TABLE_NOT_EXISTS     = 942;
  /**
   * Used both as the sample size for fine statistics and as the row-count factor that doubles the
   * statistics timeout.
   */
  private static final int SAMPLE_ROWS = 1000;


  /**
   * Creates a handler for the given database (account).
   *
   * @param shared The shared services object for the server, which
   *               supplies the Mongo configuration.
   * @param metrics  The metrics collector passed to the SODA database.
   * @param manager The caller's database manager, used among
   *               other things to look up database names
   *               in the driver name caches.
   * @param account The name of the database
   *               with which this handler is associated.
   */
  public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics,
                  MongoSodaManager manager, String account) {
    // The parameter is replaced by its cached, lower-cased form before it is stored, so
    // getSchemaName and the "admin" checks see that normalised name.
    account = manager.nameFromCache(account.toLowerCase());
    this.shared = shared;
    this.metrics = metrics;
    this.manager = manager;
    this.account = account;
    this.conf = shared.getMongoConfiguration();
  }

  /**
   * Identity comparison: true only for the very connection object attached here.
   */
  public boolean usesConnection(Connection conn) { return (this.conn == conn); }

  void attachManager(MongoSodaManager manager) { this.manager = manager; }

  // transaction start
  public void startTransaction() throws MongoSodaException {
    // Calling this again inside a transaction changes nothing.
    if (!inTransaction) {
        disableAutoCommit();
        inTransaction = true;
    }
  }


  // successful == true - commit; otherwise, rollback
  // endTransaction does rollback:
  //  1. if transaction finished with error
  //  2. if we come from "release" method, and this connection has pending write request
  public void endTransaction(boolean successful) throws MongoSodaException
  {
    // inTransaction must be cleared before doCommit or doRollback, because doCommitOrRollback
    // returns early while it is set.
    if (inTransaction) {
        inTransaction = false;
        if (successful) {
            doCommit();
        } else {
            doRollback();
        }
    }
  }

  private void setSavepoint() throws MongoSodaException {
    // Savepoints are only taken inside a transaction; in auto-commit mode each statement stands
    // alone.
    if (!inTransaction)
       return;

    try {
      savePoint = conn.setSavepoint();
    }
    catch (SQLException e) {
      throwMongoException(e);
    }
  }
  private void releaseSavepoint(boolean rollback) throws MongoSodaException {
    if (savePoint == null)
        return;

    try {
        // With rollback false the savepoint is only forgotten; it is not released on the
        // connection.
        if (rollback) {
          conn.rollback(savePoint);
        }
    }
    catch (SQLException e) {
      throwMongoException(e);
    } finally {
        // Cleared even when the rollback fails, so a later call never sees an old savepoint.
        savePoint = null;
    }
  }

  /**
   * Attaches this handler to a database connection, using the
   * descriptor cache for the schema when caching is enabled.
   * If no connection is passed, one is obtained from the
   * connection manager for the schema chosen by <i>getSchemaName()</i>.
   */
  public void setDatabase(Connection conn) throws MongoSodaException {
    CacheOfDescriptorCaches cacheOfDescriptorCaches = null;
    DescriptorCache descriptorCache = null;

    // When caching is off, or there is no cache of caches, a null descriptor cache is passed on.
    if (conf.isCacheEnabled()) {
      cacheOfDescriptorCaches = shared.getCacheOfDescriptorCaches();
    }

    if (cacheOfDescriptorCaches != null) {
      // One descriptor cache per schema name, created on first use.
      descriptorCache = cacheOfDescriptorCaches.putIfAbsentAndGet(getSchemaName());
    }

    setDatabase(descriptorCache, conn);
  }

  public void setDatabase(DescriptorCache dcache, Connection conn) throws MongoSodaException
  {
    try {
       // A caller-supplied connection is used as it is and skips the database identity and version
       // checks in checkDb.
       if (conn != null) {
          // use passed in connection (keep locator alive)
          this.conn = conn;
       }
       else {
          this.conn = shared.getConnectionManager().getConnection(getSchemaName());
          if (this.conn == null) {
             // For the admin account a missing connection is not an error. The handler stays
             // without a SODA database, and setCollection then returns false.
             if (account.equals("admin"))
                 return;

             throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, account);
          }
          // Only connections obtained here are checked against the database id recorded in the
          // manager.
          checkDb();
       }

       // The original setting is kept for close(). The connection is then forced to auto-commit,
       // so single operations commit on their own until a transaction or a lock turns it off.
       autoCommit = this.conn.getAutoCommit();

       if (!autoCommit)
           this.conn.setAutoCommit(true);
    }
    catch (java.sql.SQLException e) {
      throw sqlExceptionToMongoException(e);
    }

    jdb = new OracleDatabaseImpl((OracleConnection)this.conn, dcache,
                                 metrics, manager.getJsonFactoryProvider());
    jdb.setJsonFactory(manager.getJsonFactory());
    dbadmin = jdb.admin();
    if (dbadmin == null) {
       throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, this.account);
    }
  }

  private void checkDb() throws MongoSodaException, SQLException {
    // The first connection records the database id in the manager and runs the version check once;
    // every later connection must report the same id.
    String dbid = getAuthDbId();
    String lastId = manager.getDbid();
    if (lastId == null) {
      manager.setDbid(dbid);
      checkDatabaseVersion(conn);
    }
    else if (!lastId.equals(dbid)) {
      // A different id means the service now reaches another database. The connection is closed
      // and dropped before the error is thrown, and a failure to close is kept as a suppressed
      // exception.
      MongoSodaException e = MongoSodaException.buildException(MongoMessage.RR_DATABASE_CHANGED);
      try {
         conn.close();
      }
      catch (SQLException sql) {
        e.addSuppressed(sql);
      }
      conn = null;
      throw e;
    }
  }


  private void checkDatabaseVersion(Connection conn) throws SQLException, MongoSodaException {
    int version = conn.getMetaData().getDatabaseMajorVersion();
    // The major version is recorded before any check, even when checking is disabled, because
    // createCollection chooses its metadata from it.
    manager.setDbVersion(version);

    if (!DATABASE_VERSION_CHECK)
      return;

    // proper version
    if (version >= 21)
        return;

    // check for autonomous
    if (version <= 19 && !isAutonomous(conn)) {
      MongoSodaException me = MongoSodaException.buildException(MongoMessage.EX_BAD_DB_VERSION, version, 19);
      try {
         this.conn.close();
      } catch (SQLException e) {
         me.addSuppressed(e);
      }
      finally {
         this.conn = null;
      }
      throw me;
    }
  }

  private boolean isAutonomous(Connection conn) {
     // check for autonomous
     try (Statement stmt = conn.createStatement()) {
        // An empty result or an unlisted value counts as not autonomous.
        ResultSet rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV', 'CLOUD_SERVICE') FROM DUAL");
        if (rs.next()) {
           String value = rs.getString(1);
           if (value != null) {
              switch (value.toUpperCase()) {
              case "JDCS": case "OLTP": case "DWCS": case "PAAS":
                 return true;
              default:
                 rs.close();
              }
           }
        }
     }
     catch (SQLException e) {
        // SQL errors are logged at FINE only, and they also count as not autonomous.
        if (log.isLoggable(Level.FINE)) {
           log.fine(MongoServer.renderException(e));
        }
     }
     return false;
  }

  private String getAuthDbId()
  {
    try
    {
      // The database id is read by reflection from the private sessionProperties map of the
      // driver's physical connection class; unwrap reaches that object through any wrapper.
      Field f = ORACLE_CONNECTION.getDeclaredField("sessionProperties");
      f.setAccessible(true);

      Connection physicalConnection = conn.unwrap(OracleConnection.class);
      @SuppressWarnings("unchecked")
      Map<String, String> properties = (Map<String, String>)f.get(physicalConnection);
      // checkDb uses the value stored under AUTH_DB_ID as the database id.
      return properties.get("AUTH_DB_ID");
    } catch (Exception e) {
      // Any failure, reflective or not, closes the connection and becomes an unchecked
      // IllegalStateException.
      try {
        conn.close();
      } catch (SQLException se) {
        e.addSuppressed(se);
      }
      throw new IllegalStateException(e);
    }
  }

  public Connection getConnection() {
    return conn;
  }

  public String getAccountName() {
    return this.account;
  }
  /**
   * This method should be called before any database call
   * that might take a long time.
   */
  void setBusy(boolean isWrite) {
    // Registers the SODA database as busy, so that cancelOperation can be aimed at it while a long
    // call runs.
    if (manager != null) {
        manager.setBusyDatabase(jdb);
    }
    // This only sets the flag; clearing it is left to clearBusy.
    if (isWrite) pendingWrite = true;
  }


  /**
   * This method should be called when, even if an exception is thrown,
   * database activity has stopped on an instance of OracleDatabase.
   */
  void clearBusy() {
    clearBusy(false);
  }

  void clearBusy(boolean isLock) {
    if (manager != null) {
        manager.setBusyDatabase(null);
    }
    // keep pendingWrite flag in transaction and in "lock" mode
    if (!inTransaction && !isLock) pendingWrite = false;
  }

  /**
   * This method sets the busy flag without changing
   * the currently assigned collection.
   */
  void setBusy() {
    setBusy(false);
  }

  /**
   * This method throws a Mongo exception that wraps the exception,
   * first removing the current collection from the caches when
   * a cache timeout is in effect.
   */
  private void throwMongoException(Exception e) throws MongoSodaException {
    if (maxCacheTimeout >  0 && jcol != null && jdb != null){
    	jdb.removeCollectionFromCaches((OracleCollectionImpl) jcol);

    }
    // Never returns normally; every path ends in a MongoSodaException.
    throw new MongoSodaException(e);
  }

  /**
   * This method really returns a database name, not a schema name.
   * But the mapping between a database name and a schema name
   * is approximately equivalent, so the term schema name is used.
   *
   * @return The name of the database schema that this object serves.
   */
  public String getSchemaName() { return manager.getSchemaName(account); }

  private void doRollback() throws MongoSodaException {
      doCommitOrRollback(OPERATION.ROLLBACK);
  }

  private void doCommit() throws MongoSodaException {
      doCommitOrRollback(OPERATION.COMMIT);
  }
  /**
   * Commits or rolls back pending changes and restores auto-commit,
   * unless a transaction is in progress.
   */
  private void doCommitOrRollback(OPERATION op) throws MongoSodaException {
     // commit (rollback) only if we are not in a transaction
    if (inTransaction) return;
    // This is setBusy without the write flag. The final clearBusy clears pendingWrite when no
    // transaction is active, so a finished commit or rollback leaves nothing for release() to
    // undo.
    try {
      setBusy();
      if (conn != null) {
          boolean currentCommit = conn.getAutoCommit();
          // Nothing is done in auto-commit mode. Otherwise the commit or rollback is followed by a
          // return to auto-commit, which ends the transaction or the lock.
          if (!currentCommit) {
              if (op == OPERATION.COMMIT) {
                  conn.commit();
              } else if (op == OPERATION.ROLLBACK) {
                  conn.rollback();
              } else {
                  throw new IllegalStateException();
              }
              conn.setAutoCommit(true);
          }
      }
    } catch (java.sql.SQLException e) {
      throw new MongoSodaException(e);
    } finally {
          clearBusy();
      }
  }

  private void disableAutoCommit() throws MongoSodaException {
    try {
        // This only switches auto-commit off; doCommitOrRollback turns it back on.
        if (conn != null && conn.getAutoCommit()) {
            conn.setAutoCommit(false);
        }
    } catch (java.sql.SQLException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Makes sure that there is a SODA collection object
   * attached to this object.  This is done
   * simply by trying to open a SODA collection with the given name.
   *
   * @param collName Name of the target collection, which can be null
   *     in which case this method simply sets the collection name to null.
   * @param operation Name of the operation, used in error messages.
   * @return  true if the SODA collection was actually opened.
   * @exception  MongoSodaException  If there is no database, or if the
   *     call to openCollection fails as a result of an OracleException,
   *     in which case that exception is wrapped as a MongoSodaException.
   */
  public boolean setCollection(String collName, String operation)
          throws MongoSodaException {
    if (collName == null) {
       this.collection = null;
       return false;
    }
    if (jdb == null) {
      if (account.equals("admin")) return false;
      throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, operation);
    }
    try {
      // Cleared first, so a failed open leaves no admin object or helper belonging to the previous
      // collection.
      this.colladmin = null;
      collHelper = null;
      // Only a negative timeout selects the plain open; zero goes to the timeout variant.
      if (maxCacheTimeout < 0)
         this.jcol = this.jdb.openCollection(collName);
      else
         this.jcol = this.jdb.openCollection(collName,maxCacheTimeout);
      if (this.jcol != null) {
         this.colladmin = this.jcol.admin();
         this.collection = colladmin.getName();
         return true;
      }
      // The collection does not exist. The name is still kept, so putDocument or forceCreate can
      // create it implicitly.
      this.collection = collName;
    } catch (OracleException e) {
      throw new MongoSodaException(e);
    }
    return false;
  }

  List<String> listCollections(int skip, int limit) throws MongoSodaException {
     // UNLIMITED_ROWS becomes Integer.MAX_VALUE.
     int num = (limit == UNLIMITED_ROWS)? Integer.MAX_VALUE : limit;
     List<String> names = Collections.emptyList();

     if (dbadmin == null)
        return names;
     try {
       setBusy();
       // skip counts the names left out from the start of the list.
       if (skip > 0) {
          names = dbadmin.getCollectionNames(num,skip);
       }
       else if (num != UNLIMITED_ROWS) {
          names = dbadmin.getCollectionNames(num);
       }
       else {
          names = dbadmin.getCollectionNames();
       }
     } catch (OracleException e) {
         throw new MongoSodaException(e);
     }
     finally {
        clearBusy();
     }

     // A null result is replaced by an empty list, so callers always get a list.
     if (names == null) {
        names = Collections.emptyList();
     }
     return names;
  }


  List<String> listCollections() throws MongoSodaException {
     return listCollections(0, -1);
  }

  /**
    * Lists the collection names starting at the first name that is
    * not less than <i>startName</i>, returning at most <i>limit</i> names.
    */
  List<String> listCollections(String startName, int limit) throws MongoSodaException
  {
    int num = (limit == UNLIMITED_ROWS)? Integer.MAX_VALUE : limit;
    List<String> names = Collections.emptyList();

    if (this.dbadmin == null)
      return names;
    try
    {
      setBusy();
      // All names are fetched and filtered here. Leading names that compare less than startName
      // (String.compareTo, case-sensitive) are dropped, which relies on the list being in
      // ascending order. Example: [a, b, c] with startName "b" and limit 1 gives [b].
      names = this.dbadmin.getCollectionNames();

      while (names.size() > 0)
      {
        String name = names.get(0);
        if (name.compareTo(startName) >= 0) break;
        names.remove(0);
      }
      int sz = names.size();
      while (sz > num)
      {
        sz--;
        names.remove(sz);
      }
    } catch (OracleException e)
    {
      throw new MongoSodaException(e);
    }
    finally
    {
      clearBusy();
    }

    if (names == null)
    {
      names = Collections.emptyList();
    }
    return names;
  }


  List<OracleDocument> listIndexes(int skip, int limit) throws MongoSodaException {
     int num = (limit == UNLIMITED_ROWS)? Integer.MAX_VALUE : limit;
     List<OracleDocument> results = null;

     if (this.colladmin==null) {
         throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "listIndexes");
     }
     try {
       setBusy();
       // Index listing needs the implementation class; skip and limit are applied here to the
       // returned list.
       OracleCollectionImpl ojcol = (OracleCollectionImpl) this.jcol;
       results = ojcol.listIndexes();
       // Example: five indexes with skip 2 and limit 2 leave the third and fourth.
       while (skip > 0 && results.size() > 0) {
          skip--;
          results.remove(0);
       }
       while (num < results.size()) {
          results.remove(num);
       }
     } catch (OracleException e) {
        throwMongoException(e);
     }
     finally {
       clearBusy();
     }

     if (results == null) {
        results = Collections.emptyList();
     }
     return results;
  }

  /**
   * Creates the collection named by the current collection name,
   * using the metadata that fits the database version.
   *
   * @return true if the collection was created.
   */
  private boolean createCollection() throws MongoSodaException {
    if (this.jdb == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createCollection");
    }

    try {
      setBusy(true);

      try
      {
         // Databases up to release 19 get the variant with a BLOB/OSON content column; newer ones
         // use metadata.json unchanged.
         String metadata = manager.getDbVersion() <= 19? METADATA_19C : METADATA;
         this.jcol = this.jdb.createCollection(this.collection, metadata, "NEW");
      }
      catch (OracleException e) {
         // on error 40774 retry with the JSON_DOCUMENT content column metadata
         if (e.getCause() instanceof SQLException && ((SQLException)e.getCause()).getErrorCode() == 40774) {
            // The retry uses the metadata whose content column is named JSON_DOCUMENT; any other
            // error propagates.
            this.jcol = this.jdb.createCollection(this.collection, METADATA_JSON_DOCUMENT, "NEW");
         }
         else {
            throw e;
         }
      }

      if (this.jcol == null) {
         return false;
      }
      this.colladmin = this.jcol.admin();
    } catch (OracleException e) {
      throwMongoException(e);
    }
    finally {
      clearBusy();
    }

    // The stored name is the one SODA reports after creation.
    this.collection = this.colladmin.getName();
    return true;
  }

  /**
   * Creates a collection based on a MongoDB request.  If the
   * collection exists then a MongoSodaException is thrown.
   *
   * @param collName Name of the collection.
   * @return  Name of the collection created.
   * @exception  MongoSodaException  If the collection exists; any
   *     OracleException is wrapped as a MongoSodaException.
   */
  public String createCollection(String collName) throws MongoSodaException
  {
     setCollection(collName, "createCollection");
     // An open admin object means the collection already exists.
     if (this.colladmin != null) {
        throw new MongoSodaException(MongoMessage.RR_DUPLICATE_COLL, collName);
     }
     this.createCollection();
     if (this.colladmin == null) return null;
     return this.colladmin.getName();
  }

  boolean dropCollection(String collName) throws MongoSodaException
  {
     setCollection(collName, "dropCollection");
     // Dropping a collection that does not exist returns false rather than failing.
     if (colladmin == null) return false;
     try {
        setBusy(true);
        colladmin.drop();
     }
     catch (OracleException e) {
        throwMongoException(e);
     } finally {
        clearBusy();
     }
     return true;
  }

  /**
   * Drops an index based on a MongoDB request.
   *
   * @param collName Name of the collection.
   * @param idxName Name of the index - can be null
   * @param spec    Specification of the index
   * @return  true if the collection exists
   * @exception  MongoSodaException  Any OracleException is wrapped
   *     as a MongoSodaException.
   */
  boolean dropIndex(String collName, String idxName, OracleDocument spec)
          throws MongoSodaException {
    setCollection(collName, "dropIndex");
    // Likewise false when the collection is missing.
    if (colladmin == null) return false;
    try {
      // An explicit name takes priority over the spec. With neither, dropping all indexes is
      // refused as not implemented.
      if (idxName != null) {
        colladmin.dropIndex(idxName);
      }
      else if (spec != null) {
        OracleCollectionImpl ojcol = (OracleCollectionImpl) this.jcol;
        ojcol.dropIndex(spec);
      }
      else {
        throw MongoSodaException.buildException(MongoMessage.RR_NOT_IMPLEMENTED, "delete all indexes");
      }
    }
    catch (OracleException e) {
       throwMongoException(e);
    }
    finally {
       clearBusy();
    }
    return true;
  }

  boolean createIndex(String collName, OracleDocument spec) throws MongoSodaException {
    setCollection(collName, "createIndex");
    if (colladmin == null) {
       throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "createIndex");
    }
    try {
        setBusy(true);
        colladmin.createIndex(spec);
    }
    catch (OracleException e) {
      throwMongoException(e);
    } finally {
       clearBusy();
    }
    return true;
  }

  private void checkWrite(String operation) throws MongoSodaException {
    if (this.jcol == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, operation);
    }

    // Without an admin object the read-only checks are skipped.
    if (this.colladmin == null)
       return;

    boolean allowWrites = !this.colladmin.isReadOnly();

    // Writes are refused for read-only collections and for collections whose keys are not ObjectId
    // keys.
    if (!((OracleCollectionImpl)this.jcol).usesObjectIdKeys())
       allowWrites = false;

    if (!allowWrites) {
         throw MongoSodaException.buildException(MongoMessage.RR_READ_ONLY, this.collection);
    }
  }

  /**
   * This method assumes that the target collection has been opened.<br>
   */
  public int deleteDocument(String key) throws MongoSodaException {
    // A null key is reported as key not found.
    if (key == null) {
        throw MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
    }
    return this.deleteDocuments(Collections.singleton(key));
  }

  public int deleteDocuments(Set<String> keys) throws MongoSodaException {
    int count = 0;
    checkWrite("deleteDocuments");
    try {
       setBusy(true);
       OracleOperationBuilder builder = this.jcol.find();
       // A null or empty key set puts no key condition on the builder, so every document in the
       // collection is removed.
       if (keys != null) {
           if (keys.size() == 0) {
              keys = null; // delete all
           } else if (keys.size() == 1) {
              builder = builder.key(keys.iterator().next());
           } else {
              builder = builder.keys(keys);
           }
       }

       count = builder.remove();
    } catch (OracleException e) {
       throwMongoException(e);
    }
    finally {
       clearBusy();
    }
    // doCommit does nothing inside a transaction.
    doCommit();
    return count;
  }

  public int deleteDocuments(OracleDocument filter, String key, int limit, BsonValue hint) throws MongoSodaException {
    int count = 0;
    checkWrite("deleteDocuments");
    try {
       setBusy(true);
       OracleOperationBuilder builder = this.jcol.find();
       // The key condition and the filter both apply.
       if (key != null) {
           builder.key(key);
       }

       if (filter != null) {
         builder = builder.filter(filter);
       }

       if (hint != null) {
         builder.hint(getOracleHint(hint));
       }
       // A limit of zero or less means no limit.
       if (limit > 0) {
         builder.limit(limit);
       }
       count = builder.remove();
    } catch (OracleException e) {
        throwMongoException(e);
    }
    finally {
       clearBusy();
    }

    doCommit();
    return count;
  }

  /**
   * This method assumes that the target collection has been opened.
   * It uses the SODA saveAndGet method when <i>doUpsert</i> is true,
   * and otherwise replaces the document with the given key.
   */
  int replaceDocument(String key, OracleDocument newdoc, boolean doUpsert)
          throws MongoSodaException
  {
    checkWrite("replaceDocument");
    try
    {
       try {
          setBusy(true);
          // An upsert saves by the document's own key. Otherwise only the document with the given
          // key is replaced, and if none is found the result is 0.
          if (doUpsert) {
             newdoc = this.jcol.saveAndGet(newdoc);
          } else {
             OracleOperationBuilder builder = this.jcol.find();
             builder.key(key);
             newdoc = builder.replaceOneAndGet(newdoc);
          }
          if (newdoc == null) {
            return 0;
          }
       }
       catch (OracleException e) {
          throwMongoException(e);
       }
    }
    finally {
       clearBusy();
    }
    doCommit();
    return 1;
  }

  /**
   * This method assumes that the target collection has been opened.
   * It merges the patch into the documents matching the filter
   * and returns the number of documents modified.<br>
   */
  long updateDocuments(OracleDocument filter, OracleDocument patch, int limit, BsonValue hint) throws MongoSodaException
  {
    WriteResult writeResult = null;
    checkWrite("updateDocuments");
    try {
      setBusy(true);
      OracleOperationBuilder builder = this.jcol.find();
      builder.filter(filter);

      if (hint != null) {
          builder.hint(getOracleHint(hint));
      }
      // The savepoint lets a failed multi-document merge be undone back to this point while the
      // rest of an open transaction survives. Outside a transaction setSavepoint does nothing.
      setSavepoint();
      writeResult = ((OracleOperationBuilderImpl) builder).merge(patch);
      releaseSavepoint(false);
    }
    catch (OracleException e) {
      releaseSavepoint(true);
      throwMongoException(e);
    }
    finally {
       clearBusy();
    }
    doCommit();

    if (writeResult == null) return 0;

    // Only the count of successful patches is returned.
    long patchCount  = writeResult.getSuccessfulCount();
    writeResult.getProcessedCount();

    return patchCount;
  }

  OracleDocument updateDocumentAndGet(String key, OracleDocument patch) throws MongoSodaException
  {
    OracleDocument newDoc = null;
    checkWrite("updateDocument");
    try
    {
      setBusy(true);
      OracleOperationBuilder builder = this.jcol.find().key(key);
      newDoc = ((OracleOperationBuilderImpl)builder).mergeOneAndGet(patch);
    }
    catch (OracleException e)
    {
      throwMongoException(e);
    }
    finally
    {
      clearBusy();
    }

    doCommit();
    return newDoc;
  }
  /**
   * This method assumes that the target collection has been opened.
   * It uses the SODA mergeOne method on the target document
   * and returns whether the document was modified.<br>
   */
  boolean updateDocument(String key, OracleDocument patch) throws MongoSodaException
  {
    boolean success = true;
    checkWrite("updateDocument");
    try
    {
      setBusy(true);
      success = this.jcol.find().key(key).mergeOne(patch);
    }
    catch (OracleException e)
    {
      throwMongoException(e);
      success = false;
    }
    finally
    {
      clearBusy();
    }

    doCommit();
    return success;
  }
  /**
   * Counts all documents in the collection.
   */
  long count() throws MongoSodaException
  {
     return count(null, 0, UNLIMITED_ROWS, null);
  }

  // estimated count by statistics
  long count(boolean approximate) throws MongoSodaException
  {
    // Statistics are used only when they cover all rows; otherwise an exact count is run.
    if (approximate) {
      StatisticsCarrier stats = getStatistics();
      if (stats != null && stats.isAllRows()) {
         return stats.getNumRows();
      }
    }
    return count();
  }

  /**
   * Executes a count based on a MongoDB request.  Note that a count
   * with a skip greater than the actual count will return 0.
   *
   * @param filter Filter based on a MongoDB request; can be null
   * @param skip Number of documents to skip - ignored if not positive
   * @param limit Maximum count to return, or UNLIMITED_ROWS
   * @param hint Optional MongoDB hint; can be null
   * @return  the number of matching documents, or 0 if no
   *     collection has been opened
   * @exception  MongoSodaException  if the count fails
   */
  long count(OracleDocument filter, long skip, int limit, BsonValue hint) throws MongoSodaException {
    long totalRows = 0;
    if (this.jcol != null) {
      try {
        setBusy();
        OracleOperationBuilder builder = this.jcol.find();
        if (filter != null) {
          builder.filter(filter);
        }

        if (hint != null) {
          builder.hint(getOracleHint(hint));
        }

        // Skip and limit are applied arithmetically to the full count. Example: 10 matches with
        // skip 3 and limit 5 give 5; skip 12 gives 0.
        totalRows = builder.count();
        if (skip > 0L) {
          totalRows -= skip;
        }
        if (limit != UNLIMITED_ROWS && totalRows > limit) {
          totalRows = limit;
        }
        if (totalRows < 0L) {
          totalRows = 0;
        }
      } catch (OracleException e) {
        throwMongoException(e);
      }
      finally {
        clearBusy();
      }
    }
    return totalRows;
  }


  Pair<Long,Long> summarize(OracleDocument filter) throws MongoSodaException
  {
    Pair<Long,Long> result = null;
    // Without an open collection the result is null.
    if (this.jcol != null) {
      try {
        setBusy();
        CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl)this.jcol);
        result = ojcol.summarize(filter);
      } catch (OracleException e) {
        throwMongoException(e);
      }
      finally {
        clearBusy();
      }
    }
    return result;
  }

  List<DistinctValue> distinct(String key, OracleDocument filter) throws MongoSodaException
  {
    List<DistinctValue> results = null;
    if (this.jcol != null) {
      try {
        setBusy();
        CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl)this.jcol);
        results = ojcol.distinct(key,filter);
      } catch (OracleException e) {
        throwMongoException(e);
      }
      finally {
        clearBusy();
      }
    }
    else { // if collection null return empty list (like a real mongo)
       results = Collections.emptyList();
    }
    return results;
  }


  private long readLongValue(BsonDocument obj, String fldname) throws MongoSodaException {
    BsonValue fieldval = obj.get(fldname);
    // Missing values and JSON null both read as -1, so callers treat negative values as absent.
    // Any non-number is an internal error.
    if (fieldval == null) {
      return -1;
    }
    if (fieldval.isNull()) {
      return -1;
    }
    if (!fieldval.isNumber()) {
      throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }
    return fieldval.asNumber().longValue();
  }

  private String readStringValue(BsonDocument obj, String fldname) throws MongoSodaException {
    BsonValue fieldval = obj.get(fldname);
    if (fieldval == null) {
      return null;
    }
    if (fieldval.isNull()) {
      return null;
    }
    if (!fieldval.isString()) {
      throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }
    return fieldval.asString().getValue();
  }

  private long readDateTimeValue(BsonDocument obj, String fldname) throws MongoSodaException {
    BsonValue fieldval = obj.get(fldname);
    if (fieldval == null) {
      return -1;
    }
    if (fieldval.isNull()) {
      return -1;
    }
    // Accepts a BSON date or a date string; a string that cannot be parsed also yields -1.
    if (fieldval.isDateTime()) {
      return fieldval.asDateTime().getValue();
    }
    if (fieldval.isString()) {
      String sdate = fieldval.asString().getValue();
      return dateStringToMillis(sdate);
    }
    throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
  }

  private long dateStringToMillis(String sdate) {
    try { // BsonJsonUtils may throw an unchecked parse exception
       return BsonJsonUtils.dateStringToMillis(sdate);
    }
    catch (DateTimeParseException e) {
       log.warning(e.getMessage());
       return -1;
    }
  }

  /**
   * Returns true if the statistics are older than the configured
   * timeout; the timeout doubles for every factor of SAMPLE_ROWS rows.
   */
  private boolean checkForRefresh(BsonDocument statsobj, long numRows) throws MongoSodaException {
    long statsTimeout = conf.getStatsTimeout();
    // A timeout of zero or less disables refreshing.
    if (statsTimeout <= 0) {
      return false;
    }
    long tstamp = readDateTimeValue(statsobj, "lastAnalyzed");
    // A missing timestamp, or one at or after currentTime, never triggers a refresh.
    if (tstamp <= 0) {
      return false;
    }
    if (tstamp >= this.currentTime) {
      return false;
    }
    long elapsedTime = this.currentTime - tstamp;
    if (elapsedTime <= statsTimeout) {
      return false;
    }
    // An empty or unknown row count refreshes as soon as the plain timeout has passed.
    if (numRows <= 0) {
      return true;
    }
    // Example: with a timeout of 60000 ms and 2500000 rows, the loop doubles twice (rows 2500000 →
    // 2500 → 2), so the limit becomes 240000 ms.
    while (numRows >= SAMPLE_ROWS) {
      statsTimeout *= 2;
      numRows /= SAMPLE_ROWS;
    }
    return elapsedTime > statsTimeout;
  }

  /**
   * Loads the index statistics and fills the fields of a
   * StatisticsCarrier object.  The statistics descriptor is read for
   * the fields blockSize, numRows and indexBlocks (allocated, empty,
   * usedSize).  If no usable statistics are found, they are gathered
   * once.
   *
   * Errors for a missing index, an unsupported feature or no rows
   * are ignored; other SQL errors are thrown.
   */
  private StatisticsCarrier loadIndexStatistics(String indexName, boolean gatherStats) throws MongoSodaException {
    StatisticsCarrier stats = new StatisticsCarrier();
    String descriptor = null;

    if (this.jcol != null) {
      try {
        setBusy();

        SodaCollectionHelper wcol = getCollectionHelper();
        descriptor = wcol.getIndexStatistics(indexName, gatherStats);
      }
      catch (SQLException e) {
        // A missing index, an unsupported feature or no data leave the descriptor null, which
        // leads to one gathering pass below.
        int errcode = e.getErrorCode();
        if (errcode != ORA_INDEX_NOT_EXISTS && errcode != ORA_FEATURE_UNSUPPORTED && errcode != ORA_NO_ROWS) {
            throw new MongoSodaException(e);
        }
      }
      finally {
         clearBusy();
      }

      // no statistics available
      if (descriptor == null) {

        // The recursive call passes true, so there is at most one retry.
        if (!gatherStats) { // try from the start
           stats = loadIndexStatistics(indexName,true);
        }
        else {
           log.warning("No statistics gathered for index " + indexName);
        }
        return stats;
      }

      try {
        BsonDocument statsdoc = convertJsonToBson(descriptor);
        long blockSize = readLongValue(statsdoc, "blockSize");
        long numRows = readLongValue(statsdoc, "numRows");
        long totalBlocks = 0;
        long emptyBlocks = 0;
        long usedSize = 0;

        BsonValue fieldval = statsdoc.get("indexBlocks");
        if (fieldval != null) {
          if (!fieldval.isDocument())
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
          totalBlocks = readLongValue(fieldval.asDocument(), "allocated");
          emptyBlocks = readLongValue(fieldval.asDocument(), "empty");

          usedSize = readLongValue(fieldval.asDocument(), "usedSize");
        }

        // Stale statistics are treated like a missing usedSize: one more pass that gathers.
        if (!gatherStats && checkForRefresh(statsdoc, numRows)) {
            usedSize = -1;
        }

        if (usedSize < 0) {
           if (!gatherStats) { // try from the start
              stats = loadIndexStatistics(indexName,true);
           }
        }
        else {
          // Example: 100 allocated blocks of 8192 bytes give a data size of 819200.
          stats.setDataSize(totalBlocks * blockSize);
          stats.setStorageSize(usedSize);
          stats.setBlockSize((int) blockSize);

          // A row count of zero or an unknown one is not recorded.
          if (numRows > 0) {
            stats.setRows(numRows, true);
          }
        }
      } catch (BsonInvalidOperationException e) {
          throw new MongoSodaException(e);
      }
    }

    return stats;
  }

  /**
   * Loads the table statistics and fills the fields of a
   * StatisticsCarrier object.  The statistics descriptor is read for
   * the fields blockSize, usedSize, numRows, numExtents, tableBlocks
   * and lobBlocks.  If the statistics are missing or stale, they are
   * gathered once.
   */
  private StatisticsCarrier loadTableStatistics(boolean gatherStats) throws MongoSodaException {
    StatisticsCarrier stats = new StatisticsCarrier();
    String descriptor = null;

    if (this.jcol != null) {
      try {
        setBusy();
        SodaCollectionHelper wcol = getCollectionHelper();
        descriptor = wcol.getTableStatistics(gatherStats);
      }
      catch (SQLException e) {
        int errcode = e.getErrorCode();
        // No data, or no table, is recorded as zero rows covering all rows. The null descriptor
        // below then leads to one gathering pass unless gathering already ran.
        if (errcode == ORA_NO_ROWS || errcode == ORA_TABLE_NOT_EXISTS) {
           stats.setRows(0, true);
        }
        else {
          throw new MongoSodaException(e);
        }
      }
      finally {
        clearBusy();
      }

      // the statistics don't help
      if (descriptor == null) {
        if (!gatherStats) {// try from the start
           stats = loadTableStatistics(true);
        }
        else {
           log.warning("No statistics gathered for collection " + this.collection);
        }
        return stats;
      }

      try {
        BsonDocument statsdoc = convertJsonToBson(descriptor);
        long blockSize = readLongValue(statsdoc, "blockSize");
        long usedSize = readLongValue(statsdoc, "usedSize");

        // Block size and used size are required; without them statistics are gathered once more.
        if (blockSize < 0 || usedSize < 0) {
           if (!gatherStats) {// try from the start
              stats = loadTableStatistics(true);
           }
           return stats;
        }
        long numRows = readLongValue(statsdoc, "numRows");
        readLongValue(statsdoc, "avgRowLen");
        long numExtents = readLongValue(statsdoc, "numExtents");

        // Fresh statistics, or ones just gathered, are used; stale ones trigger one gathering
        // pass.
        if (gatherStats || !checkForRefresh(statsdoc, numRows)) {
           // A present row count means the statistics cover all rows; a missing one is recorded as
           // 0 and flagged incomplete.
           boolean isAllRows = numRows >= 0;
           if (numRows < 0) numRows = 0;
           if (numExtents < 0) numExtents = 0;

           long totalBlocks = 0;
           long emptyBlocks = 0;
           BsonValue fieldval = statsdoc.get("tableBlocks");
           if (fieldval != null) {
             if (!fieldval.isDocument())
               throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);

                long blks = readLongValue(fieldval.asDocument(), "allocated");
                // Only positive block counts are added. LOB blocks add only their empty count.
                if (blks > 0) totalBlocks += blks;

                blks = readLongValue(fieldval.asDocument(), "empty");
                if (blks > 0) emptyBlocks += blks;
           }
           fieldval = statsdoc.get("lobBlocks");
           if (fieldval != null && !fieldval.isNull()) {
             if (!fieldval.isDocument())
               throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
             long blks = readLongValue(fieldval.asDocument(), "empty");
             if (blks > 0) emptyBlocks += blks;
           }
           stats.setRows(numRows,isAllRows);
           // The data size is the allocated table blocks times the block size.
           stats.setDataSize(totalBlocks * blockSize);
           stats.setStorageSize(usedSize);
           stats.setBlockSize((int) blockSize);
           stats.setNumExtents(numExtents);
        }
        else {
            stats = loadTableStatistics(true);
        }
      } catch (BsonInvalidOperationException e) {
          throw new MongoSodaException(e);
      }
    }
    return stats;
  }

  /**
   * Returns statistics for the collection as a StatisticsCarrier object.
   *
   * The table statistics are loaded first.  If the collection has no
   * more than SAMPLE_ROWS rows, the collection statistics are also
   * computed from the data and used instead where they are complete.
   */
  StatisticsCarrier getStatistics() throws MongoSodaException
  {
     return getStatistics(false);
  }

  StatisticsCarrier getStatistics(boolean sizeOnly) throws MongoSodaException
  {
    StatisticsCarrier stats = null;

    if (this.jcol != null) {
       stats = loadTableStatistics(false);
       // With sizeOnly, complete table statistics are enough.
       if (stats.isAllRows() && sizeOnly)
          return stats;

       long approxRows = stats.getNumRows();
       // can we avoid the full? Only if the statistics told us enough
       if (approxRows <= SAMPLE_ROWS) {
         try {
           setBusy();
           SodaCollectionHelper wcol = getCollectionHelper();

           StatisticsCarrier finestats = wcol.getCollectionStats(SAMPLE_ROWS);
           // Sampled figures replace the table figures when they cover all rows, or when the table
           // figures did not. Storage size and extents still come from the table statistics when
           // positive.
           if (finestats.isAllRows() || !stats.isAllRows())  {
             long dataSize = stats.getDataSize();
             long storageSize = stats.getStorageSize();
             long numExtents = stats.getNumExtents();
             if (storageSize > 0)
                finestats.setStorageSize(storageSize);
             if (numExtents > 0)
                finestats.setNumExtents(numExtents);
             if (!finestats.isAllRows() && approxRows > SAMPLE_ROWS)
                 finestats.setRows(approxRows, true).setDataSize(dataSize);
             stats = finestats;
           }
         }
         catch (SQLException e) {
            throw sqlExceptionToMongoException(e);
         }
         finally {
           clearBusy();
         }
       }
    }
    return stats;
  }

  StatisticsCarrier getIndexSize(String indexName) throws MongoSodaException {
    StatisticsCarrier stats = loadIndexStatistics(indexName,false);
    return stats;
  }

  String getIndexName(OracleDocument indexSpec, String operation)
          throws MongoSodaException {
    if (this.dbadmin == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, operation);
     }
    try
    {
      String jsonText = indexSpec.getContentAsString();
      BsonDocument specdoc = convertJsonToBson(jsonText);
      // Spatial indexes and specs without fields have no name to report, so null is returned.
      BsonValue val = specdoc.get("spatial");
      if (val != null) return null;

      val = specdoc.get("fields");
      if (val == null) return null;

      // Other specs must carry a string name; anything else is an internal error.
      val = specdoc.get("name");
      if (val == null) {
          throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      }
      if (val.getBsonType() != BsonType.STRING)
         throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      return val.asString().getValue();
    }
    catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
    catch (OracleException e) {
       throwMongoException(e);
       return null;
    }

  }

  /**
   * Returns the document with the given key, or null if it
   * cannot be found.
   *
   * @param key Document key
   * @param hint Optional MongoDB hint; can be null
   * @return The document, or null
   */
  public OracleDocument getDocument(String key, BsonValue hint) throws MongoSodaException
  {
    if (this.jcol == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "getDocument");
    }
    try
    {
      setBusy();
      OracleOperationBuilder builder = this.jcol.find().key(key);
      if (hint != null) {
         builder.hint(getOracleHint(hint));
      }
      return builder.getOne();
    }
    catch (OracleException e)
    {
      throwMongoException(e);
    }
    finally
    {
      clearBusy();
    }
    return null;
  }
  /**
   * Creates a SODA document from JSON text provided by another
   * Mongo-related module.  The input string must be a valid
   * JSON document.
   *
   * @param key Mongo _id
   * @param jsonText Text of a JSON document.
   * @return  An OracleDocument instance
   * @exception  MongoSodaException  If there is no database.
   */
  public OracleDocument createDocument(String key, String jsonText)
          throws MongoSodaException
  {
    if (this.jdb == null) {
      throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createDocument");
    }
    return this.jdb.createDocumentFromString(key, jsonText);
  }

private OracleDocument createBinDocument(String key,
                                          byte[] image) throws MongoSodaException {

    if (this.jdb == null)
    {
      throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createDocument");
    }
    OracleDocument doc = null;
    try {
       doc = jdb.createDocumentFrom(key, image);
    }
    catch (OracleException e)
    {
       throwMongoException(e);
    }
    OracleDocumentImpl docImpl = (OracleDocumentImpl)doc;

    // Documents built from an image are marked binary and given the database's codec, so isDocOson
    // and the conversions treat them as OSON.
    docImpl.setBinary();
    docImpl.setCodec(jdb.getCodecFactory().getCodec());
    return doc;
  }

  /**
   * Creates a SODA document from JSON text provided by another
   * Mongo-related module.  The input string must be a valid
   * JSON document.
   *
   * @param jsonText Text of a JSON document.
   * @return  An OracleDocument instance
   * @exception  MongoSodaException  If there is no database.
   */
  public OracleDocument createDocument(String jsonText)
          throws MongoSodaException
  {
    if (this.jdb == null)
    {
      throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, "createDocument");
    }
    return this.jdb.createDocumentFromString(jsonText);
  }

  private DocumentCodec<BsonDocument> getBsonJsonConverter()
  {
    // obtain the BsonJson codec object from the manager once
    if (this.BsonJson == null)
    {
      // Fetched once and reused by every conversion of this handler.
      this.BsonJson = manager.getBsonCodec();
    }
    return this.BsonJson;
  }

  private DocumentCodec<BsonDocument> getTranscoder() throws MongoSodaException {
    // obtain the transcoder object from the manager once
    if (this.transcoder == null)
    {
      this.transcoder = manager.getTranscoder();
    }
    // Without a transcoder OSON cannot be produced; the error names OSON.
    if (this.transcoder == null)
    {
      throw MongoSodaException.buildException(MongoMessage.RR_NO_BINARY_FORMAT, "OSON");
    }
    return this.transcoder;
  }

  /**
   * Returns true if the passed-in string is the right size
   * to be an ObjectID.
   */
  private boolean isKeyObjectId(String newKey) {
    // A 24-character key is taken as the hex form of an ObjectId, and the codecs then write _id as
    // an ObjectId; any other key stays a string.
    if (newKey == null) return false;
    if (newKey.length() == 24) return true; // MongoDB requirement
    return false;
  }

  /**
   * Converts a OSON document into MongoDB's document style.
   *
   * @param imageData OSON image
   * @param newKey Optional new value for key; can be null.
   * @param removeKey true if the caller wants the result
   *     document to NOT have _id as a field.
   * @return New document wrapper, modulo differences between
   *     MongoDB and Oracle interpretations of "document".
   * @throws MongoSodaException
   */
  private BsonDocument osonDocumentToBson(byte[] imageData, String newKey, boolean removeKey) throws MongoSodaException {
    try
    {
      // create BsonDocument to return with correct "_id" (ObjectId or String)
       boolean isKeyId = isKeyObjectId(newKey);
       DocumentCodec<BsonDocument> cvt = getTranscoder();

       // One codec object serves every call of this handler, so each use loads its input and sets
       // both key options before reading the result.
       cvt.loadImage(imageData);
       cvt.setRemoveKey(removeKey);
       cvt.setNewKey(newKey,isKeyId);

       return cvt.getDocument();
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }
  /**
   * Converts a JSON string into MongoDB's document style.
   *
   * @param jsonText Text of a JSON document
   * @param newKey Optional new value for key; can be null.
   * @param removeKey true if the caller wants the result
   *     document to NOT have _id as a field.
   * @return New document wrapper, modulo differences between
   *     MongoDB and Oracle interpretations of "document".
   * @throws MongoSodaException
   */
  private BsonDocument jsonStringToBson(String jsonText, String newKey, boolean removeKey) throws MongoSodaException {
    try
    {
      // create BsonDocument to return with correct "_id" (ObjectId or String)
       boolean isKeyId = isKeyObjectId(newKey);
       DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();

       cvt.loadString(jsonText);
       cvt.setRemoveKey(removeKey);
       cvt.setNewKey(newKey,isKeyId);

       return cvt.getDocument();
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }

  /**
   * public method to create OSON based document from BSON
   *
   * @param   bdoc input document
   * @param   newKey new document`s key OSON format
   * @return  New document in OSON format
   * @exception  MongoSodaException oson and json format conversion exceptions
   */
  public OracleDocument bsonToOsonDocument(BsonDocument bdoc, String newKey, boolean removeKey) throws MongoSodaException {
    try
    {
       boolean isKeyId = isKeyObjectId(newKey);
       DocumentCodec<BsonDocument> cvt = getTranscoder();

       cvt.loadDocument(bdoc);
       cvt.setRemoveKey(removeKey);
       cvt.setNewKey(newKey,isKeyId);

       return createBinDocument(newKey, cvt.getImage());
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }
  /**
   * method to create OSON based document from BSON
   *
   * @param   bdoc input document
   * @param   newKey new document`s key OSON format
   * @return  New document in OSON format
   * @exception  MongoSodaException oson and json format conversion exceptions
   */
  private OracleDocument bsonToOsonDocument(BsonDocument bdoc, BsonValue newKey, boolean removeKey) throws MongoSodaException {
    try
    {
       // This variant needs the BSON-aware codec class to keep the BSON type of the key; the
       // string form of the key becomes the SODA key.
       BsonOsonCodecFactory.BsonOsonDocumentCodec cvt = (BsonOsonCodecFactory.BsonOsonDocumentCodec)getTranscoder();

       cvt.loadDocument(bdoc);
       cvt.setRemoveKey(removeKey);
       cvt.setBsonKey(newKey);

       String soid = newKey == null ? null : BsonJsonUtils.getKeyAsString(newKey);

       return createBinDocument(soid, cvt.getImage());
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }

  /**
   * method to create JSON based document from BSON
   *
   * @param   bdoc input document
   * @param   newKey new document`s key
   * @return  New document in JSON format
   * @exception  MongoSodaException oson and json format conversion exceptions
   */
  private OracleDocument bsonToJsonDocument(BsonDocument bdoc, String newKey, boolean removeKey) throws MongoSodaException {
    try
    {
       boolean isKeyId = isKeyObjectId(newKey);
       DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();

       cvt.loadDocument(bdoc);
       cvt.setRemoveKey(removeKey);
       cvt.setNewKey(newKey,isKeyId);

       return createDocument(newKey, cvt.getString());
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }
  /**
   * Converts a document into MongoDB's document style.
   *
   * @param doc Oracle document
   * @param newKey Optional new value for key; can be null.
   * @param removeKey true if the caller wants the result
   *     document to NOT have _id as a field.
   * @return New document wrapper, modulo differences between
   *     MongoDB and Oracle interpretations of "document".
   * @throws MongoSodaException
   */
  public BsonDocument convertDocumentToBson(OracleDocument doc, String newKey, boolean removeKey)
    throws MongoSodaException
   {
     if (this.isDocOson(doc)) {
       byte[] data = ((OracleDocumentImpl)doc).getBinaryContentAsByteArray();
       // Missing or empty content yields null rather than a document.
       if (data == null) return null;
       if (data.length == 0) return null;
       return osonDocumentToBson(data, newKey, removeKey);
     }

     String jsonText = null;
     try {
       jsonText = doc.getContentAsString();
     }
     catch (OracleException e)
     {
         throwMongoException(e);
     }

     if (jsonText == null) return null;
     if (jsonText.length() == 0) return null;
     return jsonStringToBson(jsonText, newKey, removeKey);
   }

   /**
    * Converts a document into MongoDB's document style and depending on actual collection's format
    * creates OSON or JSON document.
    *
    * @param bson Bson document
    * @param soid Optional new value for key; can be null.
    * @return     New document wrapper, modulo differences between
    *             MongoDB and Oracle interpretations of "document".
    * @throws     MongoSodaException oson and json format conversion exceptions
    */
   public OracleDocument convertBsonToDocument(BsonDocument bson, String soid, boolean removeKey) throws MongoSodaException {
     if (isCollectionBinary()) {
        return bsonToOsonDocument(bson, soid, removeKey);
     }
     // JSON collections keep a supplied key outside the content, so removeKey is forced on; binary
     // collections follow the caller's choice.
     if (soid != null)
       removeKey = true;
     return bsonToJsonDocument(bson, soid, removeKey);
   }
   /**
    * Converts a document into MongoDB's document style and depending on actual collection's format
    * creates OSON or JSON document.
    *
    * @param bson Bson document
    * @param key  Optional new value for key; can be null.
    * @return     New document wrapper, modulo differences between
    *             MongoDB and Oracle interpretations of "document".
    * @throws     MongoSodaException oson and json format conversion exceptions
    */
   public OracleDocument convertBsonToDocument(BsonDocument bson, BsonValue key, boolean removeKey) throws MongoSodaException {

     if (isCollectionBinary()) {
        return bsonToOsonDocument(bson, key, removeKey);
     }
     String soid = null;
     if (key != null) {
        soid = BsonJsonUtils.getKeyAsString(key);
        removeKey = true;
     }
     return bsonToJsonDocument(bson, soid, removeKey);
   }

   /**
    * Insert a document into a collection based on a MongoDB request.
    *
    * @param doc Doc to insert - may not have an SOID
    * @return  The inserted SOID
    * @exception  MongoSodaException  Any OracleException is wrapped
    *     as a MongoSodaException.
    */
   public String putDocument(OracleDocument doc) throws MongoSodaException
   {
     // create the collection implicitly if it does not exist yet
     if (this.jcol == null && this.collection != null)
         this.createCollection();

     // Runs after the implicit create, so it checks the new collection.
     checkWrite("putDocument");

     try
     {
        setBusy(true);
        doc = this.jcol.insertAndGet(doc);
     }
     catch (OracleException e)
     {
        throwMongoException(e);
     }
     finally
     {
        clearBusy();
     }

     doCommit();
     // Returns the key as SODA assigned it on insert.
     return doc.getKey();
   }

  /**
   * creates the current collection if it isn't yet open and throws an exception
   * if there is no database or no collection name
   *
   * @param operation name of operation to throw error. error should look like Mongo`s exception text
   */
  public void forceCreate(String operation) throws MongoSodaException {
    // Already open: nothing to do. A missing database is reported before a missing name.
    if (this.jcol != null)
       return;

    if (this.dbadmin == null)
      throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, this.account);

    if (this.collection == null)
      throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, operation);

    this.createCollection();
  }

  public void putDocuments(List<OracleDocument> doclist) throws MongoSodaException
  {
     checkWrite("putDocuments");

     try
     {
       setBusy(true);
       // single document case - do without savepoint
       if (doclist.size() == 1) {
          this.jcol.insert(doclist.get(0));
       }
       else {
          // Several documents, and also an empty list, go through the savepoint, so a failed batch
          // inside a transaction can be rolled back to it.
          setSavepoint();
          this.jcol.insert(doclist.listIterator());
          releaseSavepoint(false);
       }
     }
     catch (OracleException e)
     {
       releaseSavepoint(true);
       throwMongoException(e);
     }
     finally
     {
        clearBusy();
     }
     doCommit();
  }

  /**
   * Opens a cursor over the documents selected by a MongoDB query.
   *
   * @param filter Filter document, or null for no filtering.  Note that
   *     an empty JSON object telling the server to do no filtering is
   *     NOT the same thing as null.
   * @param projection Projection document, or null for no projection
   * @param skip Number of rows to skip, where 0 denotes the first row
   * @param limit Number of rows to return, or UNLIMITED_ROWS
   *
   * @return  A cursor instance, or null.
   * @exception  MongoSodaException  Wrapper for an OracleException.
   */
  public MongoCursor findDocuments(OracleDocument filter, OracleDocument projection, long skip, int limit, boolean skipContent,
          String startKey, int order, boolean inclusive, boolean ascending,  BsonValue hint)
       throws MongoSodaException {
    MongoCursor mcursor = null;
    if (this.jcol == null) {
       throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "find");
    }
    try {
      setBusy();
      OracleOperationBuilder builder = this.jcol.find();
      int num = (limit == UNLIMITED_ROWS)? Integer.MAX_VALUE : limit;
      // A skip of zero or less is ignored.
      if (skip > 0) {
         builder.skip(skip);
      }
      if (filter != null) {
         builder.filter(filter);
      }
      if (startKey != null) {
        // Order 0 selects the single startKey document. Otherwise reading starts at startKey,
        // ascending when order is positive, and inclusive decides whether startKey itself is
        // returned.
        if (order == 0) {
          builder.key(startKey);
        } else {
          builder.startKey(startKey, order>0, inclusive);
        }
      }
      if (!ascending) {
        ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
      }

      // A header-only read ignores the projection.
      if (skipContent)
         builder.headerOnly();
      else if (projection != null)
         ((OracleOperationBuilderImpl)builder).project(projection, true, true, false, false);

      if (limit != UNLIMITED_ROWS)
        builder.limit(num);

      if (hint != null) {
         builder.hint(getOracleHint(hint));
      }
      OracleCursor jcurs = builder.getCursor();
      if (jcurs != null) {
        // Each cursor adds to cursor_count. closeCursor takes it off again, and close() keeps the
        // connection while any remain.
        mcursor = new MongoCursor(manager.assignCursor(),this.collection, this, jcurs);
        // The cursor is told that its first row lies skip rows into the full result.
        mcursor.setFirstRowNumber(skip);
        cursor_count++;
      }
    } catch (OracleException e) {
        throwMongoException(e);
    }
    finally {
        clearBusy();
    }
    return mcursor;
  }

  /*
   *  Explain find plan
   */
  public String explainFind(OracleDocument filter, OracleDocument projection, long skip, int limit, boolean skipContent,
          String startKey, int order, boolean inclusive, boolean ascending,  BsonValue hint)
       throws MongoSodaException {
    String planText = null;
    if (this.jcol == null)
    {
       throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "find");
    }
    try
    {
      setBusy();
      OracleOperationBuilder builder = this.jcol.find();
      int num = (limit == UNLIMITED_ROWS)? Integer.MAX_VALUE : limit;
      if (skip > 0L) builder.skip(skip);
      if (filter != null) {
         builder.filter(filter);
      }
      if (startKey != null) {
        if (order == 0) {
          builder.key(startKey);
        } else {
          builder.startKey(startKey, order>0, inclusive);
        }
      }
      if (!ascending) {
        ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
      }

      if (skipContent)
         builder.headerOnly();
      else if (projection != null)
         ((OracleOperationBuilderImpl)builder).project(projection, true, true, false, false);

      if (limit != UNLIMITED_ROWS)
        builder.limit(num);

      if (hint != null) {
         builder.hint(getOracleHint(hint));
      }

      // Same builder setup as findDocuments; the plan is returned as text instead of a cursor.
      planText = ((OracleOperationBuilderImpl)builder).explainPlan("all","xml");
    } catch (OracleException e) {
        throwMongoException(e);
    }
    finally {
        clearBusy();
    }

    return planText;
  }


  /**
   * Forces the creation of a row lock that will then
   * prevent updates to the target row.
   *
   * @param key Key of the document to lock
   * @return  The locked document, or null
   */
  public OracleDocument lockDocument(String key) throws MongoSodaException
  {
    OracleDocument doc = null;
    checkWrite("lockDocument");
    if (this.jcol == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
    }
    if (key == null) {
        throw MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
    }
    try
    {
      setBusy(true);
      // Turning auto-commit off keeps the row lock beyond this statement; it lasts until the next
      // commit or rollback.
      disableAutoCommit();
      doc = this.jcol.find().key(key).lock().getOne();
    } catch (OracleException e) {
        throwMongoException(e);
    } finally {
        // Lock mode keeps pendingWrite set, so release() rolls back and frees the lock if nothing
        // commits first.
        clearBusy(true);
    }
    return doc;
  }

 /**
   * Returns true iff the collection stores its content
   * in a binary format or as the JSON type.
   *
   * @return true if documents use a binary format
   * @exception  MongoSodaException if there is no target collection
   */
  boolean isCollectionBinary() throws MongoSodaException
  {
    if (this.jcol == null)
    {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
    }
    CollectionDescriptor desc =  ((OracleCollectionImpl)this.jcol).getOptions();
    // A binary content format and the native JSON type both count as binary, and conversions then
    // produce OSON.
    return (desc.hasBinaryFormat() || desc.hasJsonType());
  }

  String getDbObjectName() throws MongoSodaException
  {
    if (this.jcol == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
    }
    return this.jcol.admin().getDBObjectName();
  }
  /**
   * Forces the creation of a row lock that will then
   * prevent updates to the target rows.
   *
   * @param keys Keys of the documents to lock; null or empty
   *     locks all documents.
   * @return  A cursor over the locked documents, or null
   */
  public MongoCursor lockDocuments(Set<String> keys, boolean skipContent) throws MongoSodaException
  {
    MongoCursor mcursor = null;
    checkWrite("lockDocuments");
    if (this.jcol == null)
    {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
    }
    try
    {
      setBusy(true);
      disableAutoCommit();
      OracleOperationBuilder builder = this.jcol.find();
      if (keys != null)
      {
        // A null or empty key set locks every document.
        if (keys.size() == 1)
        {
          builder = builder.key(keys.iterator().next());
        }
        else if (keys.size() > 0)
        {
          builder = builder.keys(keys);
        }
      }

      if (skipContent)
         builder.headerOnly();
      OracleCursor jcurs = builder.lock().getCursor();
      if (jcurs != null)
      {
        mcursor = new MongoCursor(manager.assignCursor(),this.collection, this, jcurs);
        cursor_count++;
      }
    } catch (OracleException e) {
        throwMongoException(e);
    } finally {
        clearBusy(true);
    }
    return mcursor;
  }

  /**
   * Forces the creation of a row lock that will then
   * prevent updates to the target rows.
   *
   * @param soid String identifier
   * @param filter Filter document, or null for no filtering.  Note that
   *     an empty JSON object telling the server to do no filtering is
   *     NOT the same thing as null.
   * @param projection Projection document, or null for no projection
   *
   * @return  A cursor over the locked documents, or null
   */
  public MongoCursor lockDocuments(String soid, OracleDocument filter, OracleDocument projection,
                                 long skip, int limit, boolean skipContent, BsonValue hint) throws MongoSodaException
  {
    MongoCursor mcursor = null;
    checkWrite("lockDocuments");
    if (this.jcol == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
    }
    try {
      setBusy(true);
      disableAutoCommit();
      OracleOperationBuilder builder = this.jcol.find();
      if (soid != null) {
          builder.key(soid);
      }
      if (filter != null) {
          builder.filter(filter);
      }
      if (hint != null) {
        builder.hint(getOracleHint(hint));
      }
      if (skipContent) {
         builder.headerOnly();
      }
      else if (projection != null) {
        ((OracleOperationBuilderImpl)builder).project(projection, true, true, false, false);
      }
      OracleCursor jcurs = builder.lock().getCursor();
      if (jcurs != null) {
        OracleCursorImpl sodaCursor = (OracleCursorImpl)jcurs;
        // Skip and limit are applied to the cursor, not to the locked query. A limit of 0 or
        // UNLIMITED_ROWS means no limit.
        if (skip > 0) {
           sodaCursor.skipRows(skip);
        }
        if (limit != UNLIMITED_ROWS && limit != 0) {
           sodaCursor.setLimit(limit);
        }
        mcursor = new MongoCursor(manager.assignCursor(),this.collection, this, jcurs);
        mcursor.setFirstRowNumber(skip);
        cursor_count++;
      }
    } catch (OracleException e) {
      throwMongoException(e);
    } finally {
      clearBusy(true);
    }
    return mcursor;
  }

  boolean closeCursor() {
      // Returns true when no cursors remain open, so the caller may close the handler.
      return (--cursor_count <= 0); // ready to close
  }
  /*
   * This method throws an exception if there is no connection,
   * and creates the grant manager on first use.
   */
  private void setGrantManager(String msg) throws MongoSodaException
  {
    if (this.conn == null)
    {
         throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, msg);
    }
    if (this.grantmgr == null)
    {
      // Created once and bound to the connection current at that time.
      this.grantmgr = new GrantManager(this.conn);
    }
  }

  public byte[] createUser(String username, String description) throws MongoSodaException
  {
    byte[] result = null;

    setGrantManager("createUser");
    try
    {
      setBusy(true);
      result = this.grantmgr.createUser(username, description);
    }
    catch (SQLException e)
    {
       if (log.isLoggable(Level.FINE)) {
          log.fine(e.getMessage());
       }
       throw new MongoSodaException(e);
    }
    finally
    {
      clearBusy();
    }
    doCommit();
    return result;
  }

  public void updateUser(byte[] userid, String description) throws MongoSodaException
  {
    setGrantManager("updateUser");
    try {
      setBusy(true);
      this.grantmgr.updateUser(userid, description);
    } catch (SQLException e) {
        throw sqlExceptionToMongoException(e);
    }
    finally {
       clearBusy();
    }
    doCommit();
  }

  public byte[] dropUser(String username) throws MongoSodaException
  {
    byte[] result = null;
    setGrantManager("dropUser");
    try {
      setBusy(true);
      result = this.grantmgr.dropUser(username);
    } catch (SQLException e) {
       throw sqlExceptionToMongoException(e);
    }
    finally {
       clearBusy();
    }
    doCommit();

    return result;
  }

  public void setCredential(byte[] userid, String credType, String credString) throws MongoSodaException
  {
    setGrantManager("updateUser");
    try {
      setBusy(true);
      this.grantmgr.setCredential(userid, credType, credString);
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    doCommit();
  }


  public byte[] getUserID(String username) throws MongoSodaException
  {
    // The user id is looked up through the first credential type.
    MongoUser muser = getCredential(username, MongoUser.CRED_TYPES[0]);
    if (muser == null) return null;

    return muser.userid;
  }

  public MongoUser getCredential(String username, String credType) throws MongoSodaException
  {
    MongoUser result = null;
    if (this.conn == null) {
       return null;
    }
    setGrantManager("getCredential");
    try {
      setBusy();
      Pair<String,byte[]> row = this.grantmgr.getCredential(username, credType);
      String cred = row.getFirst();
      byte[] userid = row.getSecond();
      // A row without a user id means there is no such user, so null is returned.
      if (userid != null) {
        String dbname = this.getSchemaName();
        result = new MongoUser(dbname,username,userid);
        result.setCredential(cred);
      }
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    return result;
  }

  public MongoUser getUser(byte[] userid) throws MongoSodaException
  {
    MongoUser muser = null;
    setGrantManager("getUsersInfo");
    try {
      setBusy();
      GrantManager.GrantUser usr = this.grantmgr.getUser(userid);
      String dbname = usr.dbName;
      String username = usr.userName;
      if (dbname != null && username != null) {
         muser = new MongoUser(dbname,username,userid);
         String createdOn = usr.createdOn;
         String description = usr.description;
         muser.setDescription(description);
         if (createdOn != null) {
            muser.setCreatedOn(dateStringToMillis(createdOn));
         }
      }
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    return muser;
  }

  private MongoSodaException sqlExceptionToMongoException(SQLException e) throws MongoSodaException {
    if (log.isLoggable(Level.WARNING)) {
       log.warning(e.getMessage());
    }
    return new MongoSodaException(e);
  }
  public byte[] findUser(String dbname, String username) throws MongoSodaException
  {
    byte[] userid = null;
    setGrantManager("getUsersInfo");
    try {
      setBusy();
      userid = this.grantmgr.findUser(dbname, username);
    } catch (SQLException e) {
      throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    return userid;
  }

  public List<MongoRole> getRoles(byte[] userid) throws MongoSodaException
  {
    ArrayList<MongoRole> results = new ArrayList<>();
    setGrantManager("getUsersInfo");
    try {
      setBusy();
      List<Pair<String,String>> lst = this.grantmgr.getRoles(userid);
      for (Pair<String,String> item : lst) {
         String dbName = item.getFirst();
         String roleName = item.getSecond();
         // Database names from the grant tables are mapped through the manager's name cache, as
         // the account name is in the constructor.
         dbName = manager.nameFromCache(dbName);
         results.add(new MongoRole(dbName, roleName));
      }
    } catch (SQLException e) {
       throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    return results;
  }

  public List<MongoUser> listUsers() throws MongoSodaException
  {
    ArrayList<MongoUser> results = new ArrayList<>();
    if (this.conn == null) {
        return Collections.emptyList();
    }
    setGrantManager("listUsers");
    try {
      setBusy();
        List<GrantManager.GrantUser> rows = this.grantmgr.listUsers();
        for (GrantManager.GrantUser row : rows) {
          String userName = row.userName;
          byte[] userId = row.userid;
          String createdOn = row.createdOn;
          String description = row.description;
          // All users are reported under this handler's account.
          MongoUser muser = new MongoUser(this.account, userName, userId);
          muser.setDescription(description);
          if (createdOn != null) {
            muser.setCreatedOn(dateStringToMillis(createdOn));
          }
          results.add(muser);
        }
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    return results;
  }

  public void grantRole(byte[] userid, String roleName) throws MongoSodaException
  {
    setGrantManager("grantRoles");
    try {
      setBusy(true);
      this.grantmgr.grantRole(userid, roleName);
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
  }

  public void revokeRole(byte[] userid, String roleName) throws MongoSodaException
  {
    setGrantManager("revokeRoles");
    try {
      setBusy(true);
      this.grantmgr.revokeRole(userid, roleName);
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
  }

  public void grantRoles(byte[] userid, List<String> roleNames) throws MongoSodaException
  {
    // A null or empty role list does nothing and needs no connection.
    if (roleNames == null) return;
    int count = roleNames.size();
    if (count == 0) return;

    setGrantManager("grantRoles");
    try {
      setBusy(true);
      this.grantmgr.grantRoles(userid, roleNames);
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
       clearBusy();
    }
    doCommit();
  }

  public void revokeRoles(byte[] userid, List<String> roleNames) throws MongoSodaException
  {
    if (roleNames == null) return;
    int count = roleNames.size();
    if (count == 0) return;

    setGrantManager("revokeRoles");
    try {
      setBusy(true);
      this.grantmgr.revokeRoles(userid, roleNames);
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
       clearBusy();
    }
    doCommit();
  }

  public void dropAllUsers() throws MongoSodaException
  {
    if (this.conn == null) {
       return;
    }
    setGrantManager("dropAllUsers");
    try {
      setBusy(true);
      this.grantmgr.dropAllUsers();
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    doCommit();
  }

  public void revokeAllRoles() throws MongoSodaException
  {
    if (this.conn == null)
    {
       return;
    }
    setGrantManager("revokeAllRoles");
    try {
      setBusy(true);
      this.grantmgr.revokeAllRoles();
    } catch (SQLException e) {
         throw sqlExceptionToMongoException(e);
    }
    finally {
      clearBusy();
    }
    doCommit();
  }

  boolean createSchema(String schemaName) throws MongoSodaException
  {

    boolean result = false;
    setGrantManager("createSchema");
    try {
      setBusy(true);
      result = this.grantmgr.createSchema(schemaName);
    } catch (SQLException e) {
      throw sqlExceptionToMongoException(e);
    } finally {
       clearBusy();
    }
    doCommit();
    return result;
  }


  boolean dropSchema(String schemaName) throws MongoSodaException
  {
    boolean result = false;
    setGrantManager("dropSchema");
    try {
      setBusy(true);
      result = this.grantmgr.dropSchema(schemaName);
    } catch (SQLException e) {
      throw sqlExceptionToMongoException(e);
    } finally {
      clearBusy();
    }
    doCommit();
    return result;
  }


  boolean isDBA() throws MongoSodaException
  {
    boolean result = false;
    setGrantManager("checkDBA");
    try {
      setBusy(true);
      result = this.grantmgr.isDBA();
    } catch (SQLException e) {
      throw sqlExceptionToMongoException(e);
    } finally {
       clearBusy();
    }
    doCommit();
    return result;
  }


  /*
   * This method commits any changes that have occurred
   * to this point, unless a transaction is in progress.
   */
  void commitChanges() throws MongoSodaException
  {
    this.doCommit();
  }

  void closeIfUnmanaged() {
    if (this.manager == null) {
        this.close();
    }
  }

  void release() {
    // Cleared first, so that doCommitOrRollback does not skip the rollback below.
    inTransaction = false;
    // Only work done by a write or lock since the last commit is rolled back; failures are logged,
    // not thrown.
    if (pendingWrite) {
      try {
        doRollback();
      }
      catch (MongoSodaException e) {
        log.warning(e.getMessage());
      }
    }
  }

  boolean close() {

    // Release runs first, so pending work is undone before the codecs are detached and the
    // connection closes.
    release();

    if (this.manager != null)
    {
      try
      {
        // A missing transcoder throws here. That is logged at FINE, and detaching goes on with the
        // JSON codec.
        DocumentCodec<BsonDocument> cvt = getTranscoder();
        if (cvt != null)
          cvt.detachFactory();
      }
      catch (MongoSodaException e)
      {
        log.fine(e.getMessage());
      }

      DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();
      if (cvt != null)
        cvt.detachFactory();
      // With manager null, closeIfUnmanaged treats the handler as unmanaged and setBusy no longer
      // registers anything.
      this.manager = null;
    }
    // Open cursors keep the connection; false tells the caller to close again later.
    if (cursor_count > 0)
      return false;

    if (this.conn == null)
      return true;

    try
    {

      // The original auto-commit setting is put back before the connection is closed.
      this.conn.setAutoCommit(autoCommit);
      this.conn.close();
      return true;
    } catch (SQLException e)
    {
      log.warning(e.getMessage());
    } finally
    {
      // The field is cleared even if closing fails, and true is returned either way.
      this.conn = null;
    }
    return true;
  }

  private SodaCollectionHelper collHelper = null;

  static {
    try (InputStream metaData = MongoSodaHandler.class.getClassLoader().getResourceAsStream("oracle/ml/metadata.json")) {
      OracleJsonFactory f = new OracleJsonFactory();
      OracleJsonObject obj  = f.createJsonTextValue(metaData).asJsonObject();
      // METADATA is the resource unchanged. The JSON_DOCUMENT variant is made by renaming the
      // content column in the same object.
      MongoSodaHandler.METADATA = obj.toString();

      obj.get("contentColumn").asJsonObject().put("name", "JSON_DOCUMENT");
      MongoSodaHandler.METADATA_JSON_DOCUMENT = obj.toString();

      // Parsed again from METADATA so that the 19c variant does not inherit the rename.
      obj = f.createJsonTextValue(new StringReader(MongoSodaHandler.METADATA)).asJsonObject();
      OracleJsonObject contentColumn = obj.get("contentColumn").asJsonObject();

      contentColumn.put("sqlType", "BLOB");
      contentColumn.put("jsonFormat", "OSON");
      MongoSodaHandler.METADATA_19C   = obj.toString();
    } catch (IOException e) {
      // Failing to read the resource aborts class initialisation.
      throw new IllegalStateException("metadata.json not found", e);
    }
  }


  private SodaCollectionHelper getCollectionHelper() throws MongoSodaException
  {
    if (this.colladmin == null) {
       throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "getStatistics");
    }

    // Built once per opened collection; setCollection clears it.
    if (this.collHelper == null) {
      collHelper = new SodaCollectionHelper(this.collection, conn);
      try {
        OracleDocument descDoc = this.colladmin.getMetadata();
        String descText = descDoc.getContentAsString();
        BsonDocument bdoc = convertJsonToBson(descText);
        String dbSchema = bdoc.getString("schemaName").getValue();
        // Collections backed by a table use tableName; otherwise the view name is read.
        String dbObjectName = bdoc.containsKey("tableName") ? bdoc.getString("tableName").getValue() : null;
        if (dbObjectName == null) dbObjectName = bdoc.getString("viewName").getValue();
        // now read in the key column descriptor
        BsonDocument keyColumn = bdoc.getDocument("keyColumn");
        String keyColumnName = keyColumn.getString("name").getValue();
        // now read in the content column descriptor
        BsonDocument dataColumn = bdoc.getDocument("contentColumn");
        String contentColumnName = dataColumn.getString("name").getValue();
        String contentDataType = dataColumn.getString("sqlType").getValue();
        // now store the information
        collHelper.setSchemaName(dbSchema);
        collHelper.setTableName(dbObjectName);
        collHelper.setKeyColumnName(keyColumnName);
        collHelper.setContentColumnName(contentColumnName);
        // Flags derived from sqlType: it lacks CLOB, it contains LOB, it starts with N. Example:
        // BLOB gives true, true, false; NCLOB gives false, true, true; VARCHAR2 gives true, false,
        // false.
        collHelper.setContentColumnType(!contentDataType.contains("CLOB"), contentDataType.contains("LOB"),
                                        contentDataType.startsWith("N"));
      }
      catch (OracleException e) {
          throwMongoException(e);
      }
      catch (BsonInvalidOperationException e) {
         throw new MongoSodaException(e);
      }
   }
   return this.collHelper;
  }

  /**
   * Converts JSON text into a BSON document.
   */
  private BsonDocument convertJsonToBson(String jsonText) throws MongoSodaException {
    try
    {
       DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();

       cvt.loadString(jsonText);
       // Metadata and statistics texts are converted with their content untouched: the key is
       // neither removed nor replaced.
       cvt.setRemoveKey(false);
       cvt.setNewKey(null);

       return cvt.getDocument();
    }
    catch (JsonException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }


  void setCacheTimeout(long maxCacheTimeout) {
    this.maxCacheTimeout = maxCacheTimeout;
  }

  private boolean isDocOson(OracleDocument doc) {
    // Documents not of the SODA implementation class count as text.
    if (!(doc instanceof OracleDocumentImpl))
      return false;

    return ((OracleDocumentImpl)doc).isBinary();
  }

  // query methods

  /**
   * Formats Oracle Hint text from Mongo hints
   */
  String getOracleHint(BsonValue hint) throws MongoSodaException {
     if (hint == null) return null;
     // A string hint names an index and a document hint carries $native or $natural; other BSON
     // types give no hint.
     switch(hint.getBsonType()) {
       case STRING:
         return generateIndexHint(hint.asString().getValue());
       case DOCUMENT:
         return generateDocumentHint(hint.asDocument());
       default:
         return null;
     }
  }

  private String generateDocumentHint(BsonDocument doc) throws MongoSodaException {
    // Only hint documents with a single field are recognised; any other size gives no hint.
    if (doc.size() != 1) return null;

    String key = doc.getFirstKey();
    BsonValue value = doc.get(key);

    switch( key ) {
      case HINT_OP_SQL:
        if (value.getBsonType() == BsonType.STRING) {
          String hintText = value.asString().getValue();
          if (hintText.contains("*/"))
            throw new MongoSodaException("Invalid hint: " + hintText);
          return hintText;
        }
        // A $native value that is not a string falls through to the NO_INDEX hint, as $natural
        // does. Example: {"$natural": 1} on object T gives NO_INDEX("T").
        break;
      case HINT_OP_NATURAL: break; // generate NO_INDEX hint
      // Unknown operators give an empty hint.
      default: return "";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("NO_INDEX(");
    appendIdentifier(builder,getDbObjectName());
    builder.append(")");
    return builder.toString();
  }

  private String generateIndexHint(String indexName) throws MongoSodaException {
    StringBuilder builder = new StringBuilder();
    builder.append("INDEX(");
    appendIdentifier(builder,getDbObjectName());

    // Example: object T and index " idx1 " give INDEX("T" "idx1"); a blank name gives INDEX("T").
    indexName = indexName.trim();
    if (!indexName.isEmpty()) {
       builder.append(" ");
       appendIdentifier(builder,indexName);
    }
    builder.append(")");
    return builder.toString();
  }

  private void appendIdentifier(StringBuilder builder, String value) throws MongoSodaException
  {
    if (value == null || value.indexOf('"') >= 0 || value.indexOf('\0') >= 0 || value.contains("*/"))
      throw new MongoSodaException("Invalid identifier in hint: " + value);
    builder.append('"').append(value).append('"');
  }

  static boolean cancelOperation(OracleDatabase db) {
    if (db == null) return false;
    // Only OracleDatabaseImpl instances are accepted; any other type fails the cast.
    OracleDatabaseImpl jdb = (OracleDatabaseImpl)db;
    jdb.cancelOperation();
    return true;
  }

  private static final Class<?> ORACLE_CONNECTION;

  static {
    try {
      // Loaded once at class load. If the driver class is missing, class initialisation fails and
      // no handler can be created.
      ORACLE_CONNECTION = Class.forName("oracle.jdbc.driver.PhysicalConnection");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
