package oracle.ml;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * The peer servers that share cursors. This server runs alone: a cursor
 * that is not local is not found anywhere.
 */
public class MongoCluster
{
  /**
   * Always answers with an errorMsg document and never throws, whatever the arguments.
   */
  public BsonDocument getMore(long cursorNum, String db, String coll, BsonDocument cmd)
  {
    return new BsonDocument("errorMsg", new BsonString("cursor id " + cursorNum + " not found"));
  }
}
