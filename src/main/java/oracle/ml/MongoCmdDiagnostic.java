/*
 * Implements two diagnostic commands chosen by subType. explain looks up the command named by the
 * first key of the inner document, runs it in explain mode on a copy of that document, and wraps
 * the plan text it records into a queryPlanner reply. validate reads the whole collection through
 * a cursor, counts the documents that read without error, and collects the error messages; the
 * collection is reported valid only when no read failed. Both write their result into the body
 * from response.initBody.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * explain (of find, and of the commands that offer a plan) and validate.
 */
class MongoCmdDiagnostic extends MongoCmd
{
  MongoCmdDiagnostic(int subType)
  {
    super(subType);
  }

  MongoCmdDiagnostic(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType)
  {
    // subType 1 is explain; every other subType is validate.
    return subType == 1 ? "explain" : "validate";
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText((subType == 1 ? MongoMessage.HLP_EXPLAIN : MongoMessage.HLP_VALIDATE).get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdDiagnostic(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    if (subType == 1)
      explain(dbname, cmd);
    else
      validate(dbname, getStringValue(cmd, commandName, true));
  }

  private void explain(String dbname, BsonDocument cmd) throws MongoSodaException
  {
    // The inner document names the command to explain by its first key. For {explain: {find:
    // "orders"}}, "find" is looked up and the namespace becomes dbname + ".orders".
    BsonDocument inner = getDocumentField(cmd, commandName, true);
    if (inner.isEmpty())
      throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, commandName, commandName);
    MongoCmd target = ctx.lookupCommand(inner.getFirstKey(), null);
    if (target == null)
      throw buildException(MongoMessage.EX_BAD_COMMAND, inner.getFirstKey());
    // The target is reset and flagged before it runs, so getPlanText and getFilter then return
    // what this run recorded.
    target.reset();
    target.explain = true;
    target.executeCmd(dbname, inner.clone(), null);
    String plan = target.getPlanText();
    // A null plan means the target command records no plan, so explaining it is reported as
    // unsupported.
    if (plan == null)
      throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, inner.getFirstKey());
    BsonValue filter = target.getFilter();
    BsonDocument body = response.initBody();
    // Clears any documents the target run added to the response, so the reply carries only the
    // plan.
    response.getDocs().clear();
    body.put("queryPlanner", new BsonDocument("namespace", new BsonString(dbname + "." + inner.get(inner.getFirstKey())))
             .append("parsedQuery", filter == null ? new BsonDocument() : filter)
             .append("winningPlan", new BsonDocument("stage", new BsonString("SODA"))
                     .append("plan", ctx.encodeJsonToBson(plan))));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** Reads every document of the collection and reports those that cannot be read as BSON. */
  private void validate(String dbname, String coll) throws MongoSodaException
  {
    sodaHandler = mgr.getHandler(dbname);
    checkPermission(coll, MongoPrivilege.READ);
    if (!sodaHandler.setCollection(coll, commandName))
      throw MongoSodaException.MONGO_ERROR_NSNOTFOUND;
    long n = 0;
    BsonArray errors = new BsonArray();
    MongoCursor cursor = sodaHandler.findDocuments(null, null, 0, MongoSodaHandler.UNLIMITED_ROWS, false, null, 0,
                                                   false, true, null);
    try
    {
      // A document whose read throws is not counted; its message is added to errors and the scan
      // goes on with the next one.
      while (cursor.hasNext())
      {
        try
        {
          cursor.next();
          n++;
        }
        catch (RuntimeException | MongoSodaException e)
        {
          // String.valueOf turns an exception with no message into the text "null" instead of
          // failing.
          errors.add(new BsonString(String.valueOf(e.getMessage())));
        }
      }
    }
    finally
    {
      // The cursor is closed in finally, so it is released even when hasNext throws.
      MongoServer.close(cursor);
    }
    BsonDocument body = response.initBody();
    body.put("ns", new BsonString(dbname + "." + coll));
    body.put("nrecords", new BsonInt64(n));
    body.put("valid", BsonBoolean.valueOf(errors.isEmpty()));
    body.put("errors", errors);
    body.put("warnings", new BsonArray());
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
