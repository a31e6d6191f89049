/*
 * Base of the server's commands: each subclass names its command from a subType, and a prototype
 * built without a context becomes a working instance through copy(ctx), which picks up that
 * context's SODA manager and response. executeCmd reads its arguments through the typed getters
 * here, which raise missing-argument or invalid-type errors naming the command. A command sets
 * sodaHandler, with handler or the manager directly, before any permission check that needs a
 * schema, and writes its result into the response body. reset clears the per-run state.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.ml.generic.GrantManager;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * A Mongo command: reads its arguments from the command document (or
 * a legacy operation), runs it through the SODA manager of the
 * connection's context and fills the context's response.
 */
abstract class MongoCmd implements Comparable<MongoCmd>
{
  static final Logger log = Logger.getLogger(MongoCmd.class.getName());

  final MongoContext ctx;
  final MongoSodaManager mgr;
  final MongoResponse response;
  MongoSodaHandler sodaHandler;
  final String commandName;
  final int subType;
  boolean explain;

  MongoCmd()
  {
    this(null, 0);
  }

  MongoCmd(int subType)
  {
    this(null, subType);
  }

  MongoCmd(MongoContext ctx)
  {
    this(ctx, 0);
  }

  /**
   * getCommandName(subType) is called here, from the base constructor, so a subclass override must
   * rely only on static data such as a name table, not on its own instance fields.
   */
  MongoCmd(MongoContext ctx, int subType)
  {
    this.ctx = ctx;
    this.subType = subType;
    // Without a context, as in a prototype, mgr and response stay null.
    this.mgr = ctx == null ? null : ctx.getSodaManager();
    this.response = ctx == null ? null : ctx.getResponse();
    this.commandName = getCommandName(subType);
  }

  /**
   * Clears what a previous run set: the chosen database handler and the explain flag.
   */
  void reset()
  {
    sodaHandler = null;
    explain = false;
  }

  protected abstract String getCommandName(int subType);

  public String getCommandName()
  {
    return commandName;
  }

  public abstract void getCommandInfo(MongoContext.HelpBuilder builder);

  public abstract MongoCmd copy(MongoContext ctx);

  public void writeLog(JsonGenerator gen)
  {
  }

  public BsonDocument getFilter()
  {
    return null;
  }

  public String getPlanText()
  {
    return null;
  }

  public abstract void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException;

  /** Runs a legacy operation; commands without one answer "not implemented". */
  public void executeCmd(MongoOp op) throws MongoSodaException
  {
    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, op.getType().toString());
  }

  /**
   * Orders commands by name alone, e.g. "aggregate" before "count".
   */
  @Override
  public int compareTo(MongoCmd other)
  {
    return commandName.compareTo(other.commandName);
  }

  boolean isLogged()
  {
    return true;
  }

  boolean supportTxn()
  {
    return true;
  }

  /**
   * A missing $db means "admin". A non-string $db is rejected, and so is a string that is empty or
   * contains a space, dot, slash, backslash, double quote or dollar sign, except "$external",
   * which passes as is. For example "sales" is returned, while "my.db" throws RR_INVALID_VALUE.
   */
  String dbNameFromMsg(BsonDocument msg) throws MongoSodaException
  {
    BsonValue db = msg.get("$db");
    if (db == null)
      return "admin";
    // "$external" is the database of users that are checked outside (PLAIN)
    if (!db.isString() || !db.asString().getValue().equals("$external")
        && (db.asString().getValue().isEmpty() || db.asString().getValue().matches(".*[ ./\\\\\"$].*")))
      throw buildException(MongoMessage.RR_INVALID_VALUE, "$db", commandName);
    return db.asString().getValue();
  }

  static MongoSodaException buildException(MongoMessage msg, Object... params)
  {
    return MongoSodaException.buildException(msg, params);
  }

  /** Only the simple binary collation ("locale" simple) is supported. */
  boolean checkCollation(BsonDocument collation)
  {
    BsonValue locale = collation.get("locale");
    return locale != null && locale.isString() && "simple".equals(locale.asString().getValue());
  }

  void checkPermission(long action) throws MongoSodaException
  {
    checkPermission(null, action);
  }

  /**
   * Uses the current handler's schema, so sodaHandler must be set before this is called.
   */
  void checkPermission(String coll, long action) throws MongoSodaException
  {
    checkPermission(sodaHandler.getSchemaName(), coll, action, true);
  }

  /**
   * Checks that a login of this connection may run the action on the schema.
   * @param raise throw RR_NOT_AUTHORIZED instead of returning false
   */
  boolean checkPermission(String schema, String coll, long action, boolean raise) throws MongoSodaException
  {
    if (ctx.findPermission(schema, coll, action))
      return true;
    if (raise)
      throw buildException(MongoMessage.RR_NOT_AUTHORIZED, commandName);
    return false;
  }

  private BsonValue getField(BsonDocument doc, String name, boolean required) throws MongoSodaException
  {
    BsonValue val = doc.get(name);
    if (val == null && required)
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, name, commandName);
    return val;
  }

  private MongoSodaException badType(String name)
  {
    return buildException(MongoMessage.RR_INVALID_TYPE, name, commandName);
  }

  BsonDocument getDocumentField(BsonDocument doc, String name, boolean required) throws MongoSodaException
  {
    return getDocumentField(doc, name, required, false);
  }

  /** @param nullable a BSON null counts as an absent field */
  BsonDocument getDocumentField(BsonDocument doc, String name, boolean required, boolean nullable)
    throws MongoSodaException
  {
    // With nullable, {query: null} gives null just like an absent field; without it, a BSON null
    // fails the document type check.
    BsonValue val = getField(doc, name, required);
    if (val == null || (nullable && val.isNull()))
      return null;
    if (!val.isDocument())
      throw badType(name);
    // Documents pass through the context's decode when a context is present; a prototype gets the
    // raw document.
    return ctx == null ? val.asDocument() : ctx.decode(val.asDocument());
  }

  BsonArray getArrayField(BsonDocument doc, String name, boolean required, boolean nullable) throws MongoSodaException
  {
    BsonValue val = getField(doc, name, required);
    if (val == null || (nullable && val.isNull()))
      return null;
    if (!val.isArray())
      throw badType(name);
    return val.asArray();
  }

  /**
   * A missing or null field gives dflt. Numbers count as true when non-zero, so 0.5 is true and 0
   * false; any other type is an error.
   */
  boolean getBooleanDefaulted(BsonDocument doc, String name, boolean dflt) throws MongoSodaException
  {
    BsonValue val = doc.get(name);
    if (val == null || val.isNull())
      return dflt;
    if (val.isBoolean())
      return val.asBoolean().getValue();
    if (val.isNumber())
      return val.asNumber().doubleValue() != 0;
    throw badType(name);
  }

  List<BsonDocument> getDocuments(BsonDocument doc, String name, boolean nullable) throws MongoSodaException
  {
    BsonArray arr = getArrayField(doc, name, false, nullable);
    if (arr == null)
      return null;
    ArrayList<BsonDocument> docs = new ArrayList<>(arr.size());
    for (BsonValue v : arr)
    {
      if (!v.isDocument())
        throw badType(name);
      // Every element must be a document; one non-document element fails the whole list.
      docs.add(ctx.decode(v.asDocument()));
    }
    return docs;
  }

  String getStringValue(BsonDocument doc, String name, boolean required) throws MongoSodaException
  {
    BsonValue val = getField(doc, name, required);
    if (val == null)
      return null;
    if (!val.isString())
      throw badType(name);
    return val.asString().getValue();
  }

  /**
   * An absent optional field reads as 0, and longValue cuts fractional numbers, e.g. 2.9 becomes
   * 2.
   */
  long getLongValue(BsonDocument doc, String name, boolean required) throws MongoSodaException
  {
    BsonValue val = getField(doc, name, required);
    if (val == null)
      return 0;
    if (!val.isNumber())
      throw badType(name);
    return val.asNumber().longValue();
  }

  /** The string value of the field whose name matches regardless of case. */
  String getStringIgnoreCase(BsonDocument doc, String name) throws MongoSodaException
  {
    // The first key in document order that equals name, ignoring case, wins; its value must be a
    // string.
    for (String key : doc.keySet())
    {
      if (key.equalsIgnoreCase(name))
        return getStringValue(doc, key, true);
    }
    throw buildException(MongoMessage.RR_MISSING_ARGUMENT, name, commandName);
  }

  void setSessionFromMsg(String dbname, BsonDocument msg)
  {
    BsonValue lsid = msg.get("lsid");
    // A session is set only when lsid is a document holding a binary id; otherwise the command
    // runs without one and no error is raised.
    if (lsid != null && lsid.isDocument() && lsid.asDocument().isBinary("id"))
      ctx.setSession(lsid.asDocument().getBinary("id").getData(), dbname);
  }

  void logCol(JsonGenerator gen, String db, String coll)
  {
    if (db != null)
      gen.write("db", db);
    if (coll != null)
      gen.write("coll", coll);
  }

  /** Adds the error of the document at index to the body's writeErrors. */
  void addError(BsonDocument body, int index, MongoSodaException e)
  {
    // writeErrors is created on first use, so a body without failures carries no such field.
    BsonValue errs = body.get("writeErrors");
    if (errs == null)
    {
      errs = new BsonArray();
      body.put("writeErrors", errs);
    }
    BsonDocument err = new BsonDocument("index", new BsonInt32(index));
    MongoContext.formatError(err, e);
    // Any ecid field set by formatError is removed from the per-document error.
    err.remove("ecid");
    errs.asArray().add(err);
  }

  void returnCount(BsonDocument body, int count)
  {
    // A null body is ignored; otherwise n and ok:1 are set.
    if (body == null)
      return;
    body.put("n", new BsonInt32(count));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** Sets the database's handler; with create, the database is created when missing. */
  void handler(String dbname, boolean create) throws MongoSodaException
  {
    // The first lookup's failure is rethrown unless create is set and createDatabase succeeds. In
    // that case the lookup is tried once more, and a failure of that second lookup propagates.
    try
    {
      sodaHandler = mgr.getHandler(dbname);
    }
    catch (MongoSodaException e)
    {
      if (!create || !createDatabase(dbname))
        throw e;
      sodaHandler = mgr.getHandler(dbname);
    }
  }

  /** Creates the schema of a database; true once it exists. */
  boolean createDatabase(String dbname) throws MongoSodaException
  {
    // try-with-resources closes the connection. schemaFromDb turns the database name into the
    // schema name, and any SQL error is wrapped as a MongoSodaException.
    try (Connection conn = ctx.getConnectionManager().getConnection(null))
    {
      new GrantManager(conn).createSchema(MongoServer.schemaFromDb(dbname));
      return true;
    }
    catch (SQLException e)
    {
      throw new MongoSodaException(e);
    }
  }
}
