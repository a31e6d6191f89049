/*
 * Decodes a legacy delete message body into a collection name, flags and a filter document, and
 * prints them; reset clears the filter so a reused instance starts empty.
 */
package oracle.ml;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB DELETE operation.
 */
public class MongoOpDelete extends MongoOpCollection
{
  private BsonDocument query;

  /**
   * Gets the operation type.
   */
  @Override
  public OpType getType()
  {
    return OpType.DELETE;
  }

  public BsonDocument getQuery()
  {
    return query;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // Discards the reserved leading int32; fields follow in wire order, so skipping it keeps the
    // name, flags and filter aligned.
    in.readInt32();
    setFullCollectionName(in.readCString());
    setFlags(in.readInt32());
    query = readDocument(in);
  }

  @Override
  public void reset()
  {
    super.reset();
    query = null;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("DELETE\n");
    super.toString(sb);
    if (query != null)
    {
      sb.append("  filter = ");
      sb.append(query.toString());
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
