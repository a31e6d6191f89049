/*
 * Implements the session commands, chosen by subType. startSession creates a session and returns
 * its hex key as a UUID binary id. endSessions and killSessions convert those ids back to hex and
 * abort any transaction registered under them on the shared server. commitTransaction and
 * abortTransaction hand the command to the manager. The other subtypes only answer ok.
 */
package oracle.ml;

import java.util.List;

import oracle.json.util.ByteArray;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Logical sessions and the end of their transactions.
 */
class MongoCmdSessions extends MongoCmd
{
  /**
   * Indexed by subType; slot 0 is null, so subtypes start at 1.
   */
  private static final String[] NAMES = {
    null, "startSession", "endSessions", "refreshSessions", "killSessions", "killAllSessions",
    "killAllSessionsByPattern", "commitTransaction", "abortTransaction"
  };

  MongoCmdSessions(int subType)
  {
    super(subType);
  }

  MongoCmdSessions(MongoContext ctx, int subType)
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
    builder.addText((subType == 7 ? MongoMessage.HLP_COMMITTRANSACTION
                     : subType == 8 ? MongoMessage.HLP_ABORTTRANSACTION : MongoMessage.HLP_INTERNAL).get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdSessions(ctx, subType);
  }

  @Override
  boolean supportTxn()
  {
    // Only commitTransaction (7) and abortTransaction (8) report transaction support.
    return subType >= 7;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    BsonDocument body = response.initBody();
    switch (subType)
    {
    case 1:
      MongoSession sess = ctx.createSession(dbname);
      // The hex session key becomes the UUID bytes of the id. The abort path turns the bytes back
      // into hex with rawToHex to find the transaction, so the two conversions must stay inverse.
      body.put("id", new BsonDocument("id", new BsonBinary(BsonBinarySubType.UUID_STANDARD,
                                                          ByteArray.hexToRaw(sess.getSessionKey()))));
      // The timeout in the reply is the constant 30, not a value read from the session.
      body.put("timeoutMinutes", new BsonInt32(30));
      break;
    case 2:
    case 4:
      // ending or killing a session aborts its open transaction
      BsonArray ids = getArrayField(cmd, commandName, true, false);
      for (BsonValue id : ids)
      {
        // Entries that are not documents with a binary id are skipped without an error.
        if (id.isDocument() && id.asDocument().isBinary("id"))
          abort(ByteArray.rawToHex(id.asDocument().getBinary("id").getData()));
      }
      break;
    case 7:
      // true commits and false aborts; the manager reads the session details from cmd.
      mgr.endTransaction(cmd, true);
      break;
    case 8:
      mgr.endTransaction(cmd, false);
      break;
    default:
      // sessions hold no state here other than their transactions
    }
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void abort(String key) throws MongoSodaException
  {
    MongoServer global = ctx.getSharedServices().getMongoServer();
    // The transaction is removed from the shared server before it is ended with false, so a key
    // with no transaction does nothing and a second end of the same key finds nothing.
    MongoTransaction txn = global.removeTransaction(key);
    if (txn != null)
      txn.endTransaction(false);
  }
}
