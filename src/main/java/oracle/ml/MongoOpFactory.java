package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.ByteBufNIO;
import org.bson.io.ByteBufferBsonInput;
import oracle.ml.MongoOp.OpType;

/**
 * A factory for reading (deserializing) Mongo operations.
 * This class maintains operation instances for each operation type
 * and reuses them to minimize memory allocation.
 */
public final class MongoOpFactory
{
  //--- Public methods ---

  /**
   * Reads an operation.
   * @param inbuf The buffer from which the operation will be read.
   *   The position of this buffer should be at the start of the
   *   operation. When this method returns, the buffer's position
   *   will be at the end of the operation.
   * @return An operation instance.
   */
  public MongoOp readOperation(ByteBuffer inbuf)
  {
    // The first int read is the request id, so the caller's buffer position must already be past
    // the message length.
    ByteBufferBsonInput in =
      new ByteBufferBsonInput(new ByteBufNIO(inbuf));

    int requestId = in.readInt32();
    int responseTo = in.readInt32();
    int opCode = in.readInt32();
    // Unknown opcodes throw IllegalArgumentException before any cached instance is touched.
    OpType type = OpType.of(opCode);
    MongoOp op = null;

    switch (type)
    {
    case QUERY:
      op = qry;
      break;
    case INSERT:
      op = ins;
      break;
    case UPDATE:
      op = upd;
      break;
    case DELETE:
      op = del;
      break;
    case GET_MORE:
      op = ftch;
      break;
    case KILL_CURSORS:
      op = kill;
      break;
    case MSG:
      op = msg;
      break;
    case COMMAND:
      op = cmd;
      break;
    case REPLY:
      op = rply;
      break;
    case COMMANDREPLY:
      op = cmrp;
      break;
    case COMPRESSED:
    case OLD_MSG:
    case GET_BY_OID:
      // The input is closed before the throw so the buffer wrapper is released on this path too.
      in.close();
      throw new UnsupportedOperationException(type.toString());
    }

    // The same instance is returned for every message of a type: a returned op is valid only until
    // the next read of that type, and the factory must not be shared between threads.
    op.reset();
    // The buffer limit tells the reader where the message body ends.
    op.read(in, inbuf.limit());
    in.close();
    // Set after reset(), which clears them, so the ids survive.
    op.setRequestID(requestId);
    op.setResponseTo(responseTo);
    return op;
  }

  //--- Private members ---

  private MongoOpQuery qry = new MongoOpQuery();
  private MongoOpInsert ins = new MongoOpInsert();
  private MongoOpUpdate upd = new MongoOpUpdate();
  private MongoOpDelete del = new MongoOpDelete();
  private MongoOpGetMore ftch = new MongoOpGetMore();
  private MongoOpKillCursors kill = new MongoOpKillCursors();
  private MongoOpMsg msg = new MongoOpMsg();
  private MongoOpReply rply = new MongoOpReply();
  private MongoOpCommand cmd = new MongoOpCommand();
  private MongoOpCommandReply cmrp = new MongoOpCommandReply();
}
