package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * A MongoDB wire protocol message: the common header and the
 * document readers of the operations.
 */
public abstract class MongoOp
{
  /**
   * Codes are the opcodes in the wire header; of() maps them back.
   */
  public enum OpType
  {
    REPLY(1), OLD_MSG(1000), UPDATE(2001), INSERT(2002), GET_BY_OID(2003), QUERY(2004), GET_MORE(2005),
    DELETE(2006), KILL_CURSORS(2007), COMMAND(2010), COMMANDREPLY(2011), COMPRESSED(2012), MSG(2013);

    final int code;

    OpType(int code)
    {
      this.code = code;
    }

    /**
     * An unknown opcode throws rather than returning null, so callers never get a null type.
     */
    static OpType of(int code)
    {
      for (OpType t : values())
      {
        if (t.code == code)
          return t;
      }
      throw new IllegalArgumentException("unknown opcode " + code);
    }
  }

  /**
   * Four int32 fields: message length, requestID, responseTo, opCode.
   */
  public static final int HEADER_SIZE = 16;

  /** Size of the serialized message, -1 when it needs recomputing. */
  int size = -1;
  private int requestID;
  private int responseTo;

  public abstract OpType getType();

  /**
   * Reads the body only; the header fields are already consumed and are set by the caller.
   */
  abstract void read(ByteBufferBsonInput in);

  /** Reads the body of the message, which ends at limit. */
  void read(ByteBufferBsonInput in, int limit)
  {
    read(in);
  }

  RawBsonDocument readDocument(ByteBufferBsonInput in)
  {
    return new RawBsonDocument(readDocumentBytes(in));
  }

  byte[] readDocumentBytes(ByteBufferBsonInput in)
  {
    // The BSON length counts its own four bytes, so the smallest document is 5 bytes: the length
    // plus the trailing zero byte.
    int len = in.readInt32();
    if (len < 5)
      throw new IllegalArgumentException("bad document size " + len);
    byte[] bytes = new byte[len];
    // The length was already consumed, so it is written back little-endian at the front to make
    // the array a complete document. Example: len 5 gives four length bytes, then one byte read.
    ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(len);
    in.readBytes(bytes, 4, len - 4);
    return bytes;
  }

  /**
   * Written in the buffer's byte order, which the caller sets. size() may recompute, so it is
   * called here rather than reading the field.
   */
  void writeHeader(ByteBuffer out)
  {
    out.putInt(size());
    out.putInt(requestID);
    out.putInt(responseTo);
    out.putInt(getType().code);
  }

  /**
   * Instances are reused per type, so every field must go back to its initial value here.
   */
  public void reset()
  {
    size = -1;
    requestID = 0;
    responseTo = 0;
  }

  public void toString(StringBuilder sb)
  {
    sb.append("  requestID = ").append(requestID).append("\n  responseTo = ").append(responseTo).append("\n");
  }

  /** Writes the message; the operations that are sent to clients override it. */
  public void serialize(ByteBuffer out)
  {
    throw new UnsupportedOperationException(getType().toString());
  }

  public int size()
  {
    return size;
  }

  public int getRequestID()
  {
    return requestID;
  }

  public void setRequestID(int requestID)
  {
    this.requestID = requestID;
  }

  public void setResponseTo(int responseTo)
  {
    this.responseTo = responseTo;
  }
}
