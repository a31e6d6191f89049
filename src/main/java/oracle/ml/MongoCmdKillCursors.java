/*
 * Closes server-side cursors by id, either for the killCursors command or for the legacy
 * kill-cursors operation. The command checks each id and sorts it into killed or not found,
 * depending on whether the manager closed it. Its reply lists both groups and leaves the alive and
 * unknown groups empty. The legacy path closes the ids and ignores the results.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonValue;

/**
 * The killCursors command ({killCursors: coll, cursors: [ids]}) and OP_KILL_CURSORS.
 */
class MongoCmdKillCursors extends MongoCmd
{
  MongoCmdKillCursors()
  {
  }

  MongoCmdKillCursors(MongoContext ctx)
  {
    super(ctx);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return "killCursors";
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(MongoMessage.HLP_KILLCURSORS.get());
    builder.startExample();
    builder.addArgument(getCommandName(), "<collection name>");
    builder.addArgument("cursors", "[ <cursor id>, ... ]");
    builder.endExample();
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdKillCursors(ctx);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    // The cursors array is required.
    BsonArray ids = getArrayField(cmd, "cursors", true, false);
    BsonArray killed = new BsonArray();
    BsonArray notFound = new BsonArray();
    for (BsonValue id : ids)
    {
      // A non-numeric id fails the whole command. Cursors closed for earlier ids in the array stay
      // closed.
      if (!id.isNumber())
        throw buildException(MongoMessage.RR_INVALID_TYPE, "cursors", commandName);
      // The id is widened to a long. The manager's closeCursor result decides which list it goes
      // into.
      long num = id.asNumber().longValue();
      (mgr.closeCursor(num) ? killed : notFound).add(new BsonInt64(num));
    }
    BsonDocument body = response.initBody();
    body.put("cursorsKilled", killed);
    body.put("cursorsNotFound", notFound);
    body.put("cursorsAlive", new BsonArray());
    body.put("cursorsUnknown", new BsonArray());
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  @Override
  public void executeCmd(MongoOp op) throws MongoSodaException
  {
    // The legacy operation returns nothing, so the closeCursor results are not used.
    for (long num : ((MongoOpKillCursors) op).getCursors())
      mgr.closeCursor(num);
  }
}
