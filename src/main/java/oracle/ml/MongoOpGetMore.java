package oracle.ml;

import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB GET MORE operation.
 */
public class MongoOpGetMore extends MongoOpCollection
{
  private long cursorNum;
  private int numberToReturn;

  @Override
  public OpType getType()
  {
    return OpType.GET_MORE;
  }

  /**
   * Returns the cursor ID for this GET MORE operation.
   */
  public long getCursor()
  {
    return cursorNum;
  }

  /**
   * Returns the number of instances requested in this GET MORE operation.
   */
  public int getNumberToReturn()
  {
    return numberToReturn;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    in.readInt32();  // reserved field not used
    setFullCollectionName(in.readCString());
    // The count to return comes before the cursor ID in the message, so these two reads cannot be
    // swapped.
    numberToReturn = in.readInt32();
    cursorNum = in.readInt64();
    // This message carries no flags field, so after read the flags are always zero.
    setFlags(0);
  }

  @Override
  public void reset()
  {
    super.reset();
    cursorNum = 0;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("GET MORE\n");
    super.toString(sb);
    sb.append("  cursor num = " + Long.toString(cursorNum) + "\n");
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }
}
