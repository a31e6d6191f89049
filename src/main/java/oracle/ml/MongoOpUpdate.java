/*
 * Decodes a legacy update message body into a collection name, flags, a filter and an update
 * document, and prints whichever documents are set; reset nulls both so a reused instance holds
 * nothing from the previous read.
 */
package oracle.ml;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB UPDATE operation.
 */
public class MongoOpUpdate extends MongoOpCollection
{
  private BsonDocument query = null;
  private BsonDocument update = null;

  /**
   * Gets the operation type.
   */
  @Override
  public OpType getType()
  {
    return OpType.UPDATE;
  }

  public BsonDocument getQuery()
  {
    return query;
  }

  public BsonDocument getUpdate()
  {
    return update;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // Discards the reserved leading int32 before the collection name.
    in.readInt32();
    setFullCollectionName(in.readCString());
    setFlags(in.readInt32());
    // The filter precedes the update document in the body, so these two reads must stay in this
    // order.
    query = readDocument(in);
    update = readDocument(in);
  }

  @Override
  public void reset()
  {
    super.reset();
    query = null;
    update = null;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("UPDATE\n");
    super.toString(sb);
    if (query != null)
    {
      sb.append("  filter = ");
      sb.append(query.toString());
      sb.append("\n");
    }

    if (update != null)
    {
      sb.append("  update = ");
      sb.append(update.toString());
      sb.append("\n");
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }
}
