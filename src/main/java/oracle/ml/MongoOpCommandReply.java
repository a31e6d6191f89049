package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Container for the reply to a MongoDB command
 */
public class MongoOpCommandReply extends MongoOp
{
  private RawBsonDocument metadata = null;
  private RawBsonDocument commandReply = null;
  private ArrayList<RawBsonDocument> documents = new ArrayList<RawBsonDocument>();

  @Override
  public OpType getType() 
  {
    return OpType.COMMANDREPLY;
  }

  public void setMetadata(RawBsonDocument doc)
  {
    metadata = doc;
    // -1 marks the cached size as stale. Each setter resets it so size() recomputes.
    size = -1;
  }

  public RawBsonDocument getMetadata()
  {
    return metadata;
  }

  public void setCmdReply(RawBsonDocument doc)
  {
    commandReply = doc;
    size = -1;
  }

  public RawBsonDocument getCmdReply()
  {
    return commandReply;
  }

  public List<RawBsonDocument> getDocuments()
  {
    return documents;
  }

  public void addDocument(RawBsonDocument doc)
  {
    documents.add(doc);
    size = -1;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // Read order is metadata, command reply, then documents until the input ends. serialize writes
    // in the same order.
    setMetadata(readDocument(in));
    setCmdReply(readDocument(in));

    while (in.hasRemaining())
    {
      addDocument(readDocument(in));
    }
  }

  /**
   * Make sure that no state remains from the previous operation.
   */
  @Override
  public void reset()
  {
    super.reset();

    metadata     = null;
    commandReply = null;
    documents.clear();
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("COMMAND REPLY\n");
    super.toString(sb);
    
    sb.append("  metadata\n");
    sb.append(metadata.toString());
    sb.append("\n");
    sb.append("  commandReply\n");
    sb.append(commandReply.toString());
    sb.append("\n");

    if (documents.size() > 0)
    {
      sb.append("  documents [\n");
      for (BsonDocument doc : documents)
      {
        sb.append(doc.toString());
        sb.append("\n");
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

  /**
   * Serialize the reply into a byte buffer. It is assumed that the
   * buffer is already in put mode. The caller should check the buffer
   * length with this one.
   */
  @Override
  public void serialize(ByteBuffer output)
  {
    writeHeader(output);
    RawBsonDocument metadata = getMetadata();
    // metadata and commandReply must both be set. The buffer must have room for size() bytes,
    // header included.
    output.put(metadata.getByteBuffer().asNIO());
    RawBsonDocument commandReply = getCmdReply();
    output.put(commandReply.getByteBuffer().asNIO());

    for (RawBsonDocument doc: getDocuments())
      output.put(doc.getByteBuffer().asNIO());
  }

  /**
   * Compute the size of the message. This sums the header size and
   * the sizes of the BSON documents in the message.
   */
  @Override
  public int size()
  {
    // Computed once and then cached until a setter invalidates it. For example, a header plus
    // documents of 30 and 50 bytes gives HEADER_SIZE + 80.
    if (size == -1)
    {
      size = HEADER_SIZE;

      // Each document contributes its buffer limit, so metadata and commandReply must be non-null
      // here.
      size += metadata.getByteBuffer().limit();
      size += commandReply.getByteBuffer().limit();

      for (RawBsonDocument doc : documents)
        size += doc.getByteBuffer().limit();
    }

    return size;
  }
}
