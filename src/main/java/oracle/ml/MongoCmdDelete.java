/*
 * Deletes documents for both the delete command and the legacy delete operation, and both paths
 * end in the private delete method. The command path reads the collection name and the list of
 * delete entries, checks each entry's collation, and sums the counts that delete returns. The
 * legacy path turns the operation's flag bit into a limit of 0 or 1. delete writes the database
 * and collection to the request log, selects the SODA handler and collection, and then passes a
 * filter and an optional key to deleteDocuments. The dbName and collName fields are set before
 * delete runs, and writeLog reads them afterwards.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.List;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * The delete command ({delete, deletes: [{q, limit, hint}]}) and OP_DELETE.
 */
class MongoCmdDelete extends MongoCmd
{
  /**
   * Set by each executeCmd before delete is called; delete and writeLog both read these two
   * fields.
   */
  String dbName;
  String collName;

  MongoCmdDelete()
  {
  }

  MongoCmdDelete(MongoContext ctx)
  {
    super(ctx);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return "delete";
  }

  @Override
  public void writeLog(JsonGenerator gen)
  {
    logCol(gen, dbName, collName);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(MongoMessage.HLP_DELETE.get());
    builder.startExample();
    builder.addArgument(getCommandName(), "<collection name>");
    builder.addArgument("deletes", "[ { q: <filter>, limit: <0 or 1> }, ... ]");
    builder.endExample();
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdDelete(ctx);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    dbName = dbname;
    List<BsonDocument> deletes;
    try
    {
      // The collection name is the string value stored under the command's own name.
      collName = getStringValue(cmd, commandName, true);
      deletes = getDocuments(cmd, "deletes", true);
    }
    catch (BsonInvalidOperationException e)
    {
      throw new MongoSodaException(e);
    }
    // When the command has no deletes array, the documents passed in data are used instead; an
    // error is raised only when both are absent.
    if (deletes == null)
      deletes = data;
    if (deletes == null)
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "deletes", commandName);
    boolean ordered = getBooleanDefaulted(cmd, "ordered", true);
    BsonDocument body = response.initBody();
    int count = 0;
    // A failed entry is recorded under its index i and adds nothing to count. With ordered true
    // the loop stops at the first failure: if entry 1 of three fails, only entry 0 is counted;
    // with ordered false, entries 0 and 2 are counted.
    for (int i = 0; i < deletes.size(); i++)
    {
      BsonDocument d = deletes.get(i);
      try
      {
        BsonDocument collation = getDocumentField(d, "collation", false);
        if (collation != null && !checkCollation(collation))
          throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, "collation", commandName);
        count += delete(getDocumentField(d, "q", true), limitOf(d), d.get("hint"));
      }
      catch (MongoSodaException e)
      {
        addError(body, i, e);
        if (ordered)
          break;
      }
    }
    ctx.logAttrs().put("n", count);
    returnCount(body, count);
  }

  /**
   * An absent limit reads as 0, which is passed through as is; delete caps the deletion at one
   * document only for a limit of 1.
   */
  private static int limitOf(BsonDocument d)
  {
    return BsonJsonUtils.getNumAsInt32(d, "limit", 0, false);
  }

  @Override
  public void executeCmd(MongoOp op) throws MongoSodaException
  {
    MongoOpDelete del = (MongoOpDelete) op;
    dbName = del.getDbName();
    collName = del.getCollectionName();
    // Bit 1 of the legacy flags selects a single-document delete (limit 1); when it is clear the
    // limit is 0.
    delete(ctx.decode(del.getQuery()), (del.getFlags() & 1) != 0 ? 1 : 0, null);
  }

  /** Deletes the documents the filter matches, at most limit of them when limit is 1; returns how many. */
  private int delete(BsonDocument filter, int limit, BsonValue hint) throws MongoSodaException
  {
    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db", dbName);
    writer.write("coll", collName);
    sodaHandler = mgr.getHandler(dbName);
    checkPermission(collName, 4L);
    if (!sodaHandler.setCollection(collName, commandName))
      return 0;
    // Works on a copy, so anything the key lookup or rewriteFilter does to the filter does not
    // reach the request document.
    filter = filter == null ? null : filter.clone();
    String soid = null;
    if (filter != null)
    {
      // When the filter yields a key, its string form goes to deleteDocuments as soid, alongside
      // the rewritten filter.
      BsonValue key = BsonJsonUtils.getKeyFromFilter(filter);
      if (key != null)
        soid = BsonJsonUtils.getKeyAsString(key);
    }
    OracleDocument ofilter = null;
    // A null or empty filter leaves ofilter null, so no query document is passed to
    // deleteDocuments.
    if (filter != null && !filter.isEmpty())
      ofilter = sodaHandler.createDocument(ctx.printBsonToJson(MongoCmdDml.rewriteFilter(this, filter)));
    return sodaHandler.deleteDocuments(ofilter, soid, limit, hint);
  }
}
