package oracle.ml;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * MongoSodaManager holds connection-specific SODA resources.
 *
 * It holds one or more MongoSodaHandler instances, the JDBC connection,
 * and an optional transaction.
 *
 * The MongoSodaHandler will hold the SODA database, collections, and operations.
 * The MongoCursor will hold its associated MongoSearch result set in memory.
 * 
 * It will also hold the JsonFactory needed to make JSON
 */
public class MongoSodaManager {
  public static final long NO_CURSOR = -1L;

  static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(MongoSodaManager.class.getName());
  private final HashMap<String, MongoSodaHandler> handlers = new HashMap<String, MongoSodaHandler>();

  private final MongoConfiguration conf;       // For configuration properties
  private final MongoSharedServices shared;    // Shared performance counters
  private final MongoServer global;            // Global server services

  private final MetricsCollector metrics;

  // Internal SODA
  private final JsonFactoryProvider jProvider;
  private final OracleJsonFactory jFactory;
  private final BsonCodecFactory codecFactory;
  private final DocumentCodecFactory transcoderFactory;

  private String dbid;
  /**
   * Stays Integer.MAX_VALUE until setDbVersion is called.
   */
  private int dbVersion = Integer.MAX_VALUE;
  private DocumentCodec transcoder = null;

  private Connection conn = null;
  private MongoTransaction transaction = null;

  /**
   * Constructor for MongoSodaManager.
   */
  public MongoSodaManager(MongoSharedServices shared, MongoServer global, MetricsCollector metrics,
			  JsonFactoryProvider jProvider, OracleJsonFactory jFactory, BsonCodecFactory bsonFactory,
			  DocumentCodecFactory transcoderFactory) {
    this.shared = shared;
    this.global = global;
    this.metrics = metrics;
    this.jProvider = jProvider;
    this.jFactory = jFactory;
    this.codecFactory = bsonFactory;
    this.transcoderFactory = transcoderFactory;

    this.conf = shared.getMongoConfiguration();
    this.dbid = null;

    // Register the factory provider with the codec factory
    codecFactory.setFactoryProvider(jProvider);
  }

  // Manage the dbid and Db version.
  public String getDbid() {
    return dbid;
  }
  public void setDbid(String dbid) {
    this.dbid = dbid;
  }
  public int getDbVersion() {
    return dbVersion;
  }
  public void setDbVersion(int version) {
    this.dbVersion = version;
  }

  /**
   * Assign a JDBC connection. Called doing SQL calls on Connection.
   */
  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  /**
   * Extract the session id from a MongoMessage (BsonDocument)
   */
  byte[] getLsid(BsonDocument msg) throws MongoSodaException {
    try {
      if (!msg.containsKey("lsid")) {
        // A transaction command without an lsid is rejected as a transaction error.
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, "No session for transaction");
      }
      BsonDocument lsid = msg.getDocument("lsid");
      // lsid must be a document whose id is binary. Wrong types are wrapped in a
      // MongoSodaException.
      return lsid.getBinary("id").getData();
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Assign a transaction to a session from the MongoMessage command in BSON.
   * Invalid transactions will dissociate the session from the transaction.
   *
   * We require that all commands in a transaction operate on the same database
   * (with the exception of commitTransaction and abortTransaction).
   * If a new command uses a different database than the one where the
   * transaction was started, then we flag it.
   *
   * @param cmd to extract the lsid and transaction id from
   * @param db is the database name of the command (may be "")
   * @return true if the command runs within a transaction; false otherwise
   */
  public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx) throws MongoSodaException {
    BsonValue txn = cmd.get("txnNumber");
    boolean isTxnCmd = false;
    // autoCommit is read before autocommit. The command counts as transactional only when one of
    // them is present and false.
    if (cmd.containsKey("autoCommit"))
      isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
    else if (cmd.containsKey("autocommit"))
      isTxnCmd = !cmd.getBoolean("autocommit").getValue();

    if (isTxnCmd && txn != null) {
      // txnNumber must be a BSON int64.
      long txnNumber = txn.asInt64().getValue();
      byte[] lsId = getLsid(cmd);
      // The hex form of the lsid bytes is the key used for the global transaction table.
      String key = ByteArray.rawToHex(lsId);
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      if (writer != null) {
	writer.write("lsId", key);
	writer.write("txnNumber", txnNumber);
      }
      boolean start = false;
      if (cmd.containsKey("startTransaction"))
        start = cmd.get("startTransaction").asBoolean().getValue();

      // Find existing transaction
      transaction = getTransaction(lsId, txnNumber);
      if (transaction == null) {
        // Only a command with startTransaction true may create a transaction.
        if (!start) {
          throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                  "Transaction " + txnNumber + " not found");
        }
        // The handler is owned by the transaction and is never put in the handlers map, so
        // releaseHandlers leaves it alone.
        transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());

        // Start a new SQL transaction
        MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, db);
        handler.setDatabase((Connection) null);
        handler.startTransaction();
        transaction.setHandler(handler);
        global.putTransaction(transaction);
      }

      // Transaction must still be valid. Remove session-transaction pair.
      if (!transaction.isTxnValid()) {
        transaction.endTransaction(false);
        transaction = null;
        global.removeTransaction(key);
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                "Transaction " + txnNumber + " has expired");
      }

      // Transaction cannot cross databases.
      String schema = transaction.getHandler().getAccountName();
      // Databases are compared by their mapped schema names, so two names that map to the same
      // schema count as the same database. commitTransaction and abortTransaction may still run
      // from another database, so the client can always end the transaction.
      if (!getSchemaName(schema).equals(getSchemaName(db))) {
        String cmdName = cmd.getFirstKey();
        if (cmdName.equals("commitTransaction") ||
            cmdName.equals("abortTransaction")) {
          // OK: Allow client to rollback/commit repaired transaction
        } else {
          throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                  "Transaction Transaction crosss different databases not supported");
        }
      }
      return true;
    } else if (txn != null) {
      // Transaction numbers are not accepted outside of a transaction
      throw new MongoSodaException("Transaction numbers " + txn.asInt64().longValue(), MongoSodaException.MONGO_ERROR_CODE_RETRYABLEWRITE);
    }
    // Clearing the transaction sends later getHandler, getCursor and storeCursor calls down their
    // non-transaction paths.
    transaction = null;
    return false;
  }

  /**
   * End of a transaction. A commit/rollback message closes a transaction
   * and allows the session to continue without a transaction.
   *
   * The client may request a rollback transaction to cleanup after
   * a transaction is aborted. In this case, we allow a missing transaction.
   *
   * @param cmd is the MongoMessage (from the server)
   * @param commit is true for a commit and false for a rollback
   */
  public void endTransaction(BsonDocument cmd, Boolean commit) throws MongoSodaException {
    BsonValue txn = cmd.get("txnNumber");
    long txnNumber = txn.asInt64().getValue();
    byte[] lsId = getLsid(cmd);
    String sessionId = ByteArray.rawToHex(lsId);

    transaction = getTransaction(lsId, txnNumber);
    // Rolling back a transaction that is not found succeeds silently, but committing one throws.
    if (transaction == null) {
      if (commit) {
	throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
		                                "Transaction Transaction not found "+txnNumber);
      } else {
	return;
      }
    }

    // Commit or rollback the transaction and cleanup
    transaction.endTransaction(commit);
    transaction = null;
    global.removeTransaction(sessionId);
  }

  /**
   * Retrieve a transaction given the session and number.
   * An expired transaction with a different number is removed, and returns null.
   */
  public MongoTransaction getTransaction(byte[] lsid, long txn) throws MongoSodaException {
    String key = ByteArray.rawToHex(lsid);

    // Search for the transaction
    if (transaction == null || !transaction.getSessionKey().equals(key)) {
      transaction = global.getTransaction(key);
    }

    // Check the transaction is still active
    if (transaction != null && transaction.getTxnNumber() != txn) {
      if (transaction.isTxnValid()) {
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                "Session's transaction number does not match");
      } else {
        transaction = null;
        global.removeTransaction(key);
      }
    }

    // Current transaction for the handler;
    return transaction;
  }

  /**
   * Indicate that a transaction is in process.
   */
  boolean isInTransaction() {
    return (transaction != null);
  }

  /**
   * Returns the internal JSON Factory. For internal use.
   */
  public OracleJsonFactory getJsonFactory() {
    return jFactory;
  }

  /**
   * Returns a fully initialized handler. This is created using the
   * setDatbase function. Any transaction handler should not be altered.
   */
  public MongoSodaHandler getNewHandler(String dbname) throws MongoSodaException {
    // The handler built here is not cached in the handlers map. The caller owns it and must close
    // it.
    if (dbname == null) return null;
    dbname = dbname.toLowerCase();

    MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, dbname);
    handler.setDatabase(conn);
    long maxCacheTimeout = conf.getCacheTimeout();
    // A cache timeout of zero or less leaves the handler's default in place.
    if (maxCacheTimeout > 0)
      handler.setCacheTimeout(maxCacheTimeout);
    return handler;
  }

  /**
   * Returns a fully initialized handler. This is created using the
   * setDatbase function. If the manager is currently associated with
   * a transaction, then the handler from that transaction is returned.
   */
  public MongoSodaHandler getHandler(String dbname) throws MongoSodaException {
    if (dbname == null) return null;
    // Inside a transaction every database name gets the transaction's handler. Crossing databases
    // is checked in setTransaction.
    if (transaction != null) {
      return transaction.getHandler();
    }
    dbname = dbname.toLowerCase();
    // Handlers are cached under the lowercased name, so "Sales" and "sales" share one handler.
    MongoSodaHandler handler = handlers.get(dbname);
    if (handler != null) return handler;

    // Create it if does not yet exist.
    handler = new MongoSodaHandler(shared, metrics, this, dbname);
    handler.setDatabase(conn);
    long maxCacheTimeout = conf.getCacheTimeout();
    if (maxCacheTimeout > 0)
      handler.setCacheTimeout(maxCacheTimeout);
    handlers.put(dbname, handler);
    return handler;
  }

  /**
   * Retain a valid handler.
   */
  private MongoCursor registerHandler(MongoCursor cursor) {
    if (cursor != null) {
      MongoSodaHandler handler = cursor.getSodaHandler();
      if (handler != null) {
	String account = handler.getAccountName();
	if (account != null) {
	  // Handlers taken from cursors are keyed by account name, while getHandler keys them by
	  // lowercased database name.
	  handlers.put(account, handler);
	}
	// The handler of a cursor from the global store is reattached to this manager and put in the
	// map, so releaseHandlers releases it.
	handler.attachManager(this);
      }
    }
    return cursor;
  }

  /**
   * Retrieve a MongoCursor for a given cursor number.
   * During a transaction the cursor is taken from the transaction.
   */
  public MongoCursor getCursor(long cursornum) {
    if (transaction != null) {
      return transaction.getCursor(cursornum);
    } else {
      return registerHandler(global.getCursor(cursornum));
    }
  }

  /**
   * Remove a MongoCursor and close it.
   */
  public boolean closeCursor(MongoCursor cursor) {
    return closeCursor(cursor.getNumber());
  }

  /**
   * Remove a MongoCursor by number and close it.
   * During a transaction the cursor is removed from the transaction,
   * otherwise from the global cursors.
   *
   * @return false if the cursor was not found
   */
  public boolean closeCursor(long cursornum) {
    // Retrieve the cursor
    MongoCursor cursor = null;
    boolean inTxn = (transaction != null);
    if (inTxn) {
      // A transaction's cursors live only in the transaction, and the global store is not
      // searched.
      cursor = transaction.removeCursor(cursornum);
    } else {
      cursor = global.removeCursor(cursornum);
    }
    if (cursor == null) return false;
    if (!inTxn) {
      // Found the cursor without a transaction.
      registerHandler(cursor);
    }

    // Close the cursor
    try {
      if (inTxn) {
        cursor.txnClose();
      } else {
        cursor.close();
      }
    } catch (IOException e) {
      log.warning(e.getMessage());
    }
    return true;
  }

  /**
   * Assigns a cursor number.
   */
  public long assignCursor() {
    return global.assignCursor();
  }

  /**
   * Assign a cursor the handler. Used after initializing the cursor.
   */
  public void storeCursor(MongoCursor cursor) {
    if (transaction != null) {
      // Cursors opened in a transaction stay in the transaction and are never put in the global
      // store.
      transaction.putCursor(cursor);
    } else {
      cursor.getLock(-1);         // Find lock conflict for new cursor
      global.putCursor(cursor);
      registerHandler(cursor);
    }
  }

  /**
   * Return a JDBE JsonFactoryProvider.
   */
  public JsonFactoryProvider getJsonFactoryProvider() {
    return jProvider;
  }

  /**
   * Return a transcoder. The target format is internal to the SQL implementation.
   */
  public DocumentCodec getTranscoder() {
    // The codec is created lazily, once. The result stays null when no transcoder factory was
    // given.
    if (transcoder == null && transcoderFactory != null) {
      transcoder = transcoderFactory.getCodec();
    }
    return transcoder;
  }

  /**
   * Map a database to a SQL Schema/User name.
   */
  public String getSchemaName(String dbname) {
    return MongoServer.schemaFromDb(dbname);
  }

  /**
   * Return the Bson codec used.
   */
  public DocumentCodec<BsonDocument> getBsonCodec() {
    return codecFactory.getCodec();
  }

  /**
   * Return a list of all databases, each as a cursor.
   * The contents is the list of schemas on this instance of the database,
   * with admin added when missing.
   */
  public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
    // Build the cursor directly from the database names.

    // Retrieve the results.
    List<String> results = global.getDatabaseNames(shared);
    long cursorNumber = assignCursor();
    MongoCursor cursor;
    int num = results.size();
    // An empty name list gives an empty cursor; admin is appended only to a non-empty list. For
    // example, ["hr","sales"] gives three documents: hr, sales, admin.
    if (num == 0) {
      cursor = new MongoCursor(cursorNumber);
    } else {
      boolean hasAdmin = false;
      boolean hasConfig = false;
      ArrayList<BsonDocument> bdocs = new ArrayList<BsonDocument>(num);
      for (String str : results) {
        if (str.equals("admin")) hasAdmin = true;
        if (str.equals("config")) hasConfig = true;
        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson(str));
        bdocs.add(doc);
      }
      if (!hasAdmin) {
        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson("admin"));
        bdocs.add(doc);
      }
      cursor = new MongoCursor(cursorNumber, bdocs);
    }

    cursor.setSystemCollectionName("admin.system.databases");
    storeCursor(cursor);
    return cursor;
  }

  /**
   * Close or release all handlers owned by the manager.
   * Handlers not using the current connection are closed, others released.
   */
  public void releaseHandlers() {
    // Handlers bound to another connection are closed. Handlers on the current connection are only
    // released, because the connection stays in use.
    for (MongoSodaHandler handler : handlers.values()) {
      if (!handler.usesConnection(conn)) {
        handler.close();
      } else {
        handler.release();
      }
    }
    handlers.clear();
  }

  // For caching the name conversion
  private final HashMap<String,String> nameCache = new HashMap<String,String>();

  String nameFromCache(String name) {
    // A null name is passed through without a lookup.
    if (name == null) return name;
    String oldName = nameCache.get(name);
    if (oldName == null) {
      oldName = global.nameFromCache(name);
      nameCache.put(oldName, oldName);
    }
    return oldName;
  }

  /**
   * Release resources retained by this manager.
   * You must be careful to call this.
   */
  public void close() {
    releaseHandlers();
  }

  // Abort currently running database
  private volatile OracleDatabase busyDatabase = null;

  void setBusyDatabase(OracleDatabase db) {
    busyDatabase = db;
  }

  /**
   * Interrupt the current database
   * @return flag indicating whether or not the operation was cancelled
   */
  synchronized boolean cancelOperation() {
    // The volatile field is read once, so the cancel acts on a single value even if another thread
    // changes it meanwhile.
    OracleDatabase db = busyDatabase;
    return MongoSodaHandler.cancelOperation(db);
  }
}
