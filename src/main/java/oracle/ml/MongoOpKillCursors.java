package oracle.ml;

import java.util.Arrays;

import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB KILL CURSORS operation.
 */
public class MongoOpKillCursors extends MongoOp
{
  private static final long[] EMPTY_CURSOR_LIST = new long[0];
  private long[] cursors = EMPTY_CURSOR_LIST;

  @Override
  public OpType getType()
  {
    return OpType.KILL_CURSORS;
  }

  /**
   * Returns the cursor IDs included in this KILL CURSORS operation.
   */
  public long[] getCursors()
  {
    // Returns the internal array. After reset this is the shared empty array.
    return cursors;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    int ncursors;

    in.readInt32();
    // A zero or negative count leaves the shared empty array in place.
    ncursors = in.readInt32();
    if (ncursors > 0)
    {
      // Grow the list as cursor IDs are actually read, so its size
      // follows the bytes present in the message.
      long[] list = new long[Math.min(ncursors, 16)];
      for (int i = 0; i < ncursors; ++i)
      {
        if (i == list.length)
        {
          // Capacity doubles but never goes past ncursors. For 40 IDs it grows 16, 32, 40. The
          // long product keeps the doubling from overflowing int.
          list = Arrays.copyOf(list,
            (int) Math.min((long) list.length * 2, ncursors));
        }
        list[i] = in.readInt64();
      }
      cursors = list;
    }
  }

  @Override
  public void reset()
  {
    super.reset();
    cursors = EMPTY_CURSOR_LIST;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("CLOSE CURSORS\n");
    super.toString(sb);
    int ncursors = cursors.length;
    if (ncursors > 0)
    {
      sb.append("[\n");
      for (int i = 0; i < ncursors; ++i)
      {
        if (i > 0)
          sb.append(",");
        sb.append(Long.toString(cursors[i]));
      }

      sb.append("]");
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
