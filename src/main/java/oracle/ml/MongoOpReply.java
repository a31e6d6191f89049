/*
 * Builds and parses legacy REPLY messages: fixed response fields followed by raw BSON documents,
 * with the serialized size cached in the inherited size field.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB REPLY operation (the answer to the legacy operations).
 */
public class MongoOpReply extends MongoOp
{
  private int responseFlags;
  private long cursorId;
  private int startingFrom;
  private int numberReturned;
  /**
   * Final and reused: reset clears it rather than replacing it.
   */
  private final ArrayList<RawBsonDocument> documents = new ArrayList<>();

  @Override
  public OpType getType()
  {
    return OpType.REPLY;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    responseFlags = in.readInt32();
    cursorId = in.readInt64();
    startingFrom = in.readInt32();
    numberReturned = in.readInt32();
    // Reads documents until the buffer is exhausted; numberReturned is taken as sent, not counted.
    while (in.hasRemaining())
      documents.add(readDocument(in));
  }

  public void setResponseFlags(int flags)
  {
    responseFlags = flags;
  }

  public void setCursorId(long id)
  {
    cursorId = id;
  }

  public void setStartingFrom(int from)
  {
    startingFrom = from;
  }

  public void setNumberReturned(int n)
  {
    numberReturned = n;
  }

  public void addDocument(RawBsonDocument doc)
  {
    // Invalidates the cached size. The other setters leave it alone because their fields are fixed
    // width.
    size = -1;
    documents.add(doc);
  }

  public List<RawBsonDocument> getDocuments()
  {
    return documents;
  }

  @Override
  public void reset()
  {
    super.reset();
    responseFlags = 0;
    cursorId = 0;
    startingFrom = 0;
    numberReturned = 0;
    documents.clear();
  }

  @Override
  public int size()
  {
    if (size == -1)
    {
      // 20 bytes are flags (4), cursor id (8), startingFrom (4) and numberReturned (4); with
      // documents of 22 and 30 bytes the size is 16 + 20 + 52 = 88.
      size = HEADER_SIZE + 20;
      for (RawBsonDocument doc : documents)
        size += doc.getByteBuffer().limit();
    }
    return size;
  }

  @Override
  public void serialize(ByteBuffer out)
  {
    // writeHeader calls size(), so the length it writes matches the bytes written here.
    writeHeader(out);
    out.putInt(responseFlags);
    out.putLong(cursorId);
    out.putInt(startingFrom);
    out.putInt(numberReturned);
    for (RawBsonDocument doc : documents)
      out.put(doc.getByteBuffer().asNIO());
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("REPLY\n");
    super.toString(sb);
    sb.append("  cursor = ").append(cursorId).append(", from = ").append(startingFrom).append(", n = ").append(numberReturned).append("\n");
    for (RawBsonDocument doc : documents)
      sb.append(doc).append("\n");
  }
}
