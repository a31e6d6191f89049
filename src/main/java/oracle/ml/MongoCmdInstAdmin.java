/*
 * Runs the database, collection and index administration commands, and subType chooses the case in
 * executeCmd. Most cases first get the schema's SODA handler, check the caller's privilege, and
 * then select or create a collection. Index commands translate between the key-document form
 * {path: 1 or -1} and SODA index specifications that have a fields array with path and order. The
 * listing commands add documents to the response and are sent back as a cursor reply. Every other
 * case fills the reply body directly, and each case that completes ends with ok set to 1. The
 * legacy insert into system.indexes reaches the same insertIndex path.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.json.util.Pair;
import oracle.ml.generic.GrantManager;
import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Administration of databases, collections and indexes. A database is a
 * schema, a collection a SODA collection, an index a SODA index specification
 * ({name, fields: [{path, order}], unique}).
 */
class MongoCmdInstAdmin extends MongoCmd
{
  /**
   * Privilege bit checked by drop and dropIndexes.
   */
  static final long DROP = 2048L;

  /**
   * Indexed by subType, and HELP below is parallel to it. Slots 0 to 2 are null, so the subtypes
   * of this class start at 3.
   */
  private static final String[] NAMES = {
    null, null, null, "create", "drop", "listCollections", "listDatabases", "listIndexes", "createIndexes",
    "dropIndexes", "dropDatabase", "dataSize", "dbStats", "insertIndex", "collStats", "renameCollection", "currentOp",
    "killOp", "deleteIndexes", "reIndex"
  };

  private static final MongoMessage[] HELP = {
    null, null, null, MongoMessage.HLP_CREATE, MongoMessage.HLP_DROP, MongoMessage.HLP_LISTCOLLECTIONS,
    MongoMessage.HLP_LISTDATABASES, MongoMessage.HLP_LISTINDEXES, MongoMessage.HLP_CREATEINDEXES,
    MongoMessage.HLP_DROPINDEXES, MongoMessage.HLP_DROPDATABASE, MongoMessage.HLP_DATASIZE, MongoMessage.HLP_DBSTATS,
    MongoMessage.HLP_INTERNAL, MongoMessage.HLP_COLLSTATS, MongoMessage.HLP_NOT_IMPLEMENTED, MongoMessage.HLP_INTERNAL,
    MongoMessage.HLP_INTERNAL, MongoMessage.HLP_DROPINDEXES, MongoMessage.HLP_NOT_IMPLEMENTED
  };

  MongoCmdInstAdmin(int subType)
  {
    super(subType);
  }

  MongoCmdInstAdmin(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return NAMES[subType];
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(HELP[subType].get());
    // listDatabases (6), currentOp (16) and killOp (17) are marked admin-only in the help.
    if (subType == 6 || subType == 16 || subType == 17)
      builder.setAdminOnly();
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdInstAdmin(ctx, subType);
  }

  @Override
  boolean supportTxn()
  {
    // Only listCollections and listIndexes report transaction support.
    return subType == 5 || subType == 7;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    BsonDocument body = response.initBody();
    // coll is null unless the command's own value is a string, so {drop: 1} yields null and
    // required then throws.
    String coll = cmd.get(commandName) != null && cmd.get(commandName).isString()
      ? cmd.getString(commandName).getValue() : null;
    switch (subType)
    {
    case 3:
      handler(dbname, true);
      checkPermission(coll, 1024L);
      sodaHandler.createCollection(required(coll));
      break;
    case 4:
      handler(dbname, false);
      checkPermission(coll, DROP);
      if (!sodaHandler.dropCollection(required(coll)))
        throw MongoSodaException.MONGO_ERROR_NSNOTFOUND;
      body.put("ns", new BsonString(dbname + "." + coll));
      break;
    case 5:
      listCollections(dbname, getDocumentField(cmd, "filter", false, true));
      break;
    case 6:
      listDatabases(body, getBooleanDefaulted(cmd, "nameOnly", false));
      break;
    case 7:
      listIndexes(dbname, required(coll));
      break;
    case 8:
      handler(dbname, true);
      checkPermission(coll, 1024L);
      // created is true when setCollection reported no collection before forceCreate ran; it is
      // returned as createdCollectionAutomatically.
      boolean created = !sodaHandler.setCollection(required(coll), commandName);
      sodaHandler.forceCreate(commandName);
      // The +1 counts the _id index, which listIndexes reports through idIndex but the SODA list
      // does not contain. With two SODA indexes, before is 3.
      int before = sodaHandler.listIndexes(0, -1).size() + 1;
      for (BsonDocument index : getDocuments(cmd, "indexes", false))
        createIndex(coll, index);
      body.put("createdCollectionAutomatically", BsonBoolean.valueOf(created));
      body.put("numIndexesBefore", new BsonInt32(before));
      body.put("numIndexesAfter", new BsonInt32(sodaHandler.listIndexes(0, -1).size() + 1));
      break;
    case 9:
    case 18:
      handler(dbname, false);
      checkPermission(coll, DROP);
      dropIndexes(required(coll), cmd.get("index"));
      break;
    case 10:
      handler(dbname, false);
      checkPermission(null, MongoPrivilege.ALL);
      dropDatabase(dbname);
      body.put("dropped", new BsonString(dbname));
      break;
    case 11:
      String ns = getStringValue(cmd, commandName, true);
      int dot = ns.indexOf('.');
      // The namespace is split at its first dot: "sales.orders" gives database "sales" and
      // collection "orders". With no dot, dot is -1, so the database is "" and the collection is
      // the whole string.
      Pair<Long, Long> sz = stats(ns.substring(0, dot < 0 ? 0 : dot), ns.substring(dot + 1));
      body.put("size", new BsonInt64(sz.getSecond()));
      body.put("numObjects", new BsonInt64(sz.getFirst()));
      break;
    case 12:
      dbStats(dbname, body);
      break;
    case 13:
      List<BsonDocument> docs = getDocuments(cmd, "documents", false);
      // The index documents come from the command's documents array, or from data when that array
      // is absent.
      for (BsonDocument index : docs == null ? data : docs)
        insertIndex(dbname, index);
      break;
    case 14:
      Pair<Long, Long> st = stats(dbname, required(coll));
      body.put("ns", new BsonString(dbname + "." + coll));
      body.put("count", new BsonInt64(st.getFirst()));
      body.put("size", new BsonInt64(st.getSecond()));
      // Integer division with a zero guard: 10 documents of 1005 bytes give 100, and an empty or
      // missing collection gives 0.
      body.put("avgObjSize", new BsonInt64(st.getFirst() == 0 ? 0 : st.getSecond() / st.getFirst()));
      body.put("storageSize", new BsonInt64(st.getSecond()));
      // Uses the handler and collection that stats just selected; the +1 is the _id index.
      body.put("nindexes", new BsonInt32(sodaHandler.listIndexes(0, -1).size() + 1));
      break;
    case 16:
      body.put("inprog", new BsonArray());
      break;
    case 17:
      // killOp requires a DBA login before it tries to cancel the context's SODA operation.
      if (ctx.getDBALogin() == null)
        throw buildException(MongoMessage.RR_NOT_AUTHORIZED, commandName);
      body.put("info", new BsonString(ctx.cancelSodaOperation() ? "operation cancelled" : "no operation running"));
      break;
    default:
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
    }
    // Listing commands always answer with a cursor body, even when they find nothing. Other
    // commands answer with one only if they added documents.
    if (!response.getDocs().isEmpty() || subType == 5 || subType == 7)
      response.makeCursorBody(true, true);
    response.getBody().put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** OP_INSERT into system.indexes: each document describes an index. */
  @Override
  public void executeCmd(MongoOp op) throws MongoSodaException
  {
    // Each document of the legacy insert is decoded and then handled as an index description,
    // using the operation's database.
    MongoOpInsert ins = (MongoOpInsert) op;
    for (BsonDocument index : ins.getDocuments())
      insertIndex(ins.getDbName(), ctx.decode(index));
  }

  private String required(String coll) throws MongoSodaException
  {
    // Both null and empty names are rejected as a missing argument.
    if (coll == null || coll.isEmpty())
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, commandName, commandName);
    return coll;
  }

  private void listCollections(String dbname, BsonDocument filter) throws MongoSodaException
  {
    // The namespace is set before the handler lookup, so a database that cannot be opened still
    // gets a cursor reply, just an empty one.
    response.setNamespace(dbname + ".$cmd.listCollections");
    try
    {
      handler(dbname, false);
    }
    catch (MongoSodaException e)
    {
      return; // no such database: no collections
    }
    checkPermission(null, MongoPrivilege.READ);
    for (String name : sodaHandler.listCollections())
    {
      // Names starting with SODA$ or MONGO$ are left out of the listing.
      if (name.startsWith("SODA$") || name.startsWith("MONGO$"))
        continue;
      BsonDocument info = new BsonDocument("name", new BsonString(name))
        .append("type", new BsonString("collection"))
        .append("options", new BsonDocument())
        .append("info", new BsonDocument("readOnly", BsonBoolean.FALSE))
        .append("idIndex", idIndex());
      // The filter is matched against the document built here, so filters on name, type or options
      // work the same way they would on stored documents.
      if (filter == null || BsonJsonUtils.match(info, filter, null))
        response.addDocument(info);
    }
  }

  /**
   * Builds the descriptor of the _id index that listIndexes reports first and that listCollections
   * returns as idIndex.
   */
  private static BsonDocument idIndex()
  {
    return new BsonDocument("v", new BsonInt32(2)).append("key", new BsonDocument("_id", new BsonInt32(1)))
      .append("name", new BsonString("_id_"));
  }

  private void listDatabases(BsonDocument body, boolean nameOnly) throws MongoSodaException
  {
    MongoCursor cursor = mgr.listDatabases(ctx);
    BsonArray dbs = new BsonArray();
    while (cursor.hasNext())
    {
      BsonDocument db = cursor.next();
      String name = db.getString("name").getValue();
      // Databases whose schema the caller cannot read are skipped rather than reported as errors.
      if (!ctx.findPermission(MongoServer.schemaFromDb(name), null, MongoPrivilege.READ))
        continue;
      // Unless nameOnly is set, fixed values are added for size and emptiness; they are not
      // measured.
      if (!nameOnly)
        db.append("sizeOnDisk", new BsonInt64(0)).append("empty", BsonBoolean.FALSE);
      dbs.add(db);
    }
    mgr.closeCursor(cursor);
    body.put("databases", dbs);
    body.put("totalSize", new BsonInt64(0));
  }

  private void listIndexes(String dbname, String coll) throws MongoSodaException
  {
    handler(dbname, false);
    checkPermission(coll, MongoPrivilege.READ);
    response.setNamespace(dbname + "." + coll);
    if (!sodaHandler.setCollection(coll, commandName))
      throw new MongoSodaException("ns does not exist: " + dbname + "." + coll,
                                   MongoSodaException.MONGO_ERROR_CODE_NSNOTFOUND);
    response.addDocument(idIndex());
    for (OracleDocument spec : sodaHandler.listIndexes(0, -1))
    {
      BsonDocument s = ctx.encodeJsonToBson(contentOf(spec));
      BsonDocument key = new BsonDocument();
      // Turns the fields array back into a key document. [{path: "a", order: "desc"}, {path: "b"}]
      // becomes {a: -1, b: 1}, because an absent order counts as asc.
      for (BsonValue f : s.getArray("fields", new BsonArray()))
      {
        BsonDocument fd = f.asDocument();
        key.put(fd.getString("path").getValue(),
                new BsonInt32("desc".equalsIgnoreCase(fd.getString("order", new BsonString("asc")).getValue()) ? -1 : 1));
      }
      BsonDocument index = new BsonDocument("v", new BsonInt32(2)).append("key", key).append("name", s.get("name"));
      // unique appears in the output only when the specification has it set to true.
      if (s.getBoolean("unique", BsonBoolean.FALSE).getValue())
        index.put("unique", BsonBoolean.TRUE);
      response.addDocument(index);
    }
  }

  private static String contentOf(OracleDocument doc) throws MongoSodaException
  {
    try
    {
      return doc.getContentAsString();
    }
    catch (oracle.soda.OracleException e)
    {
      throw new MongoSodaException(e);
    }
  }

  /** {key: {path: 1|-1, ...}, name, unique} as a SODA index specification. */
  private void createIndex(String coll, BsonDocument index) throws MongoSodaException
  {
    // Each key value must be a number: a negative value gives desc, and 0 or a positive value
    // gives asc. The default name joins path and value, so {a: 1, b: -1} becomes "a_1_b_-1".
    BsonDocument key = getDocumentField(index, "key", true);
    BsonArray fields = new BsonArray();
    StringBuilder name = new StringBuilder();
    for (Map.Entry<String, BsonValue> e : key.entrySet())
    {
      if (!e.getValue().isNumber())
        throw buildException(MongoMessage.RR_INVALID_INDEX_SPEC, e.getKey());
      int order = e.getValue().asNumber().intValue();
      fields.add(new BsonDocument("path", new BsonString(e.getKey()))
                 .append("order", new BsonString(order < 0 ? "desc" : "asc")));
      name.append(name.length() > 0 ? "_" : "").append(e.getKey()).append('_').append(order);
    }
    // An explicit name in the request takes precedence over the generated one.
    String idxName = index.containsKey("name") ? getStringValue(index, "name", true) : name.toString();
    BsonDocument spec = new BsonDocument("name", new BsonString(idxName)).append("fields", fields)
      .append("unique", BsonBoolean.valueOf(getBooleanDefaulted(index, "unique", false)));
    sodaHandler.createIndex(coll, sodaHandler.createDocument(ctx.printBsonToJson(spec)));
  }

  private void insertIndex(String dbname, BsonDocument index) throws MongoSodaException
  {
    // The collection is the part of ns after the first dot ("shop.orders" gives "orders"). The
    // database is the dbname argument, not the ns prefix.
    String ns = getStringValue(index, "ns", true);
    handler(dbname, true);
    String coll = ns.substring(ns.indexOf('.') + 1);
    checkPermission(coll, 1024L);
    // The result of setCollection is ignored; forceCreate is called next, and only then is the
    // index created.
    sodaHandler.setCollection(coll, commandName);
    sodaHandler.forceCreate(commandName);
    createIndex(coll, index);
  }

  /** index: a name, "*" for all, or the key document of the index. */
  private void dropIndexes(String coll, BsonValue index) throws MongoSodaException
  {
    // The collection is checked before the index argument, so on a missing collection a missing
    // index argument is never reported.
    if (!sodaHandler.setCollection(coll, commandName))
      throw MongoSodaException.MONGO_ERROR_NSNOTFOUND;
    if (index == null)
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "index", commandName);
    for (OracleDocument spec : sodaHandler.listIndexes(0, -1))
    {
      BsonDocument s = ctx.encodeJsonToBson(contentOf(spec));
      String name = s.getString("name").getValue();
      // "*" drops every SODA index in the list, another string drops the index with that name, and
      // a document drops the indexes whose paths match it. Values of any other type match nothing,
      // and nothing is dropped.
      boolean match = index.isString() ? index.asString().getValue().equals("*") || index.asString().getValue().equals(name)
        : index.isDocument() && fieldsMatch(s, index.asDocument());
      if (match)
        sodaHandler.dropIndex(coll, name, null);
    }
  }

  /**
   * Only the paths and their order are compared, not the direction: {a: 1, b: 1} matches fields
   * [a, b] but not [b, a], and {a: -1} matches an ascending a.
   */
  private static boolean fieldsMatch(BsonDocument spec, BsonDocument key)
  {
    BsonArray fields = spec.getArray("fields", new BsonArray());
    if (fields.size() != key.size())
      return false;
    int i = 0;
    for (String path : key.keySet())
    {
      if (!fields.get(i++).asDocument().getString("path").getValue().equals(path))
        return false;
    }
    return true;
  }

  private void dropDatabase(String dbname) throws MongoSodaException
  {
    // The manager's handlers are released first; the schema is then dropped on a separate
    // connection, which try-with-resources closes.
    mgr.releaseHandlers();
    try (Connection conn = ctx.getConnectionManager().getConnection(null))
    {
      new GrantManager(conn).dropSchema(MongoServer.schemaFromDb(dbname));
    }
    catch (SQLException e)
    {
      throw new MongoSodaException(e);
    }
  }

  /** Number of documents and bytes of a collection (0, 0 when it does not exist). */
  private Pair<Long, Long> stats(String dbname, String coll) throws MongoSodaException
  {
    // stats leaves its handler and collection selected, and the collStats case reads the index
    // count from them.
    handler(dbname, false);
    checkPermission(coll, MongoPrivilege.READ);
    if (!sodaHandler.setCollection(coll, commandName))
      return new Pair<>(0L, 0L);
    return sodaHandler.summarize(null);
  }

  private void dbStats(String dbname, BsonDocument body) throws MongoSodaException
  {
    long objects = 0;
    long size = 0;
    int colls = 0;
    handler(dbname, false);
    checkPermission(null, MongoPrivilege.READ);
    for (String coll : sodaHandler.listCollections())
    {
      // Internal collections, and those that setCollection rejects, are skipped, so they count
      // toward none of the totals.
      if (coll.startsWith("SODA$") || coll.startsWith("MONGO$") || !sodaHandler.setCollection(coll, commandName))
        continue;
      Pair<Long, Long> st = sodaHandler.summarize(null);
      objects += st.getFirst();
      size += st.getSecond();
      colls++;
    }
    body.put("db", new BsonString(dbname));
    body.put("collections", new BsonInt32(colls));
    body.put("objects", new BsonInt64(objects));
    body.put("dataSize", new BsonInt64(size));
    // Integer average with a zero guard, as in collStats.
    body.put("avgObjSize", new BsonInt64(objects == 0 ? 0 : size / objects));
  }
}
