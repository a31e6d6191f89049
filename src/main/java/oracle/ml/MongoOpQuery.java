/*
 * Parses a legacy QUERY message body into flags, the full collection name, skip and return counts,
 * the query document and an optional field selector.
 */
package oracle.ml;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB QUERY operation.
 */
public class MongoOpQuery extends MongoOpCollection
{
  private int numberToSkip;
  private int numberToReturn;
  private BsonDocument query;
  private BsonDocument selector;

  @Override
  public OpType getType()
  {
    return OpType.QUERY;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // Fields are read in wire order from the position just after the 16-byte header.
    setFlags(in.readInt32());
    setFullCollectionName(in.readCString());
    numberToSkip = in.readInt32();
    numberToReturn = in.readInt32();
    query = readDocument(in);
    // The selector is read only when bytes remain after the query; otherwise it stays null, as
    // reset also leaves it.
    if (in.hasRemaining())
      selector = readDocument(in);
  }

  public int getNumberToSkip()
  {
    return numberToSkip;
  }

  public int getNumberToReturn()
  {
    return numberToReturn;
  }

  public BsonDocument getQuery()
  {
    return query;
  }

  public BsonDocument getReturnFieldsSelector()
  {
    return selector;
  }

  @Override
  public void reset()
  {
    super.reset();
    numberToSkip = 0;
    numberToReturn = 0;
    query = null;
    selector = null;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("QUERY\n");
    super.toString(sb);
    sb.append("  skip = ").append(numberToSkip).append(", return = ").append(numberToReturn).append("\n").append(query).append("\n");
  }
}
