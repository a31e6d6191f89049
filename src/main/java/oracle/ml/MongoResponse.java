package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.RawBsonDocument;

/**
 * A MongoDB response. This can be one of either OP_REPLY, OP_MSG,
 * or OP_COMMANDREPLY.
 */
public class MongoResponse
{
  /**
   * Documents gathered for the next batch. makeCursorBody clears them once they are placed in the
   * body.
   */
  private final ArrayList<BsonDocument> docs = new ArrayList<>();
  private BsonDocument body = null;
  private String namespace = null;
  private long cursorNum = 0;
  private long firstRowNum = 0;
  private boolean msgReply = false;
  private boolean cmdReply = false;
  private boolean qryCmdReply = false;
  /**
   * reset does not touch these op objects. They stay with this response across reuse.
   */
  final MongoOpReply opReply = new MongoOpReply();
  final MongoOpMsg opMsg = new MongoOpMsg();
  final MongoOpCommandReply opCommandReply = new MongoOpCommandReply();

  void reset()
  {
    body = null;
    docs.clear();
    cursorNum = 0;
    firstRowNum = 0;
    namespace = null;
    msgReply = false;
    cmdReply = false;
    qryCmdReply = false;
  }

  void setMsgReply()
  {
    msgReply = true;
  }

  void setCmdReply()
  {
    cmdReply = true;
  }

  void setQryCmdReply()
  {
    qryCmdReply = true;
  }

  void setCursorInfo(long cursorNum, long firstRowNum)
  {
    this.cursorNum = cursorNum;
    this.firstRowNum = firstRowNum;
  }

  BsonDocument initBody()
  {
    body = new BsonDocument();
    return body;
  }

  List<BsonDocument> getDocs()
  {
    return docs;
  }

  void setBody(BsonDocument body)
  {
    this.body = body;
  }

  BsonDocument getBody()
  {
    return body;
  }

  long getCursorNumber()
  {
    return cursorNum;
  }

  long getFirstRowNumber()
  {
    return firstRowNum;
  }

  void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  String getNamespace()
  {
    return namespace;
  }

  boolean isMsgReply()
  {
    return msgReply;
  }

  boolean isCmdReply()
  {
    return cmdReply;
  }

  boolean isQryCmdReply()
  {
    return qryCmdReply;
  }

  /**
   * With none of the three reply flags set, the response counts as OP_REPLY, so reset returns it
   * to that kind.
   */
  boolean isOPReply()
  {
    return !msgReply && !cmdReply && !qryCmdReply;
  }

  void addDocument(BsonDocument doc)
  {
    docs.add(doc);
  }

  /**
   * Fills this response with document instances from the given cursor.
   * @param cursor The cursor from which to retrieve document instances. 
   * @param batchSize The maximum number of document instances to be
   * moved from the cursor to this response.
   * @return true if the cursor has been exhausted (ie, it will
   * return no more data from the collection), or false otherwise.
   * @throws MongoSodaException 
   */
  boolean fillFromCursor(MongoCursor cursor, int batchSize, MongoContext ctx)
    throws MongoSodaException
  {
    long cursorNum = cursor.getNumber();
    long firstRowNum = cursor.getNextRowNumber();

    // Cursor info is recorded before the batchSize check, so even a zero-size batch carries the
    // cursor and row numbers.
    setCursorInfo(cursorNum, firstRowNum);

    int size = 0;
    int count = 0;
    int total = 0;
    int limit = ctx.getMessageLimit();

    // A zero batch always reports the cursor as not exhausted, whether or not it has data.
    if (batchSize == 0)
      // The response wouldn't include any doc instances
      return false;

    while (cursor.hasNext())
    {
      RawBsonDocument doc = ctx.encode(cursor.next());
      size = doc.getByteBuffer().limit();
      // Sizes are encoded byte lengths. With a limit of 1000 and 400-byte documents, the third
      // document brings the total to 1200 and ends the batch.
      total += size;
      this.docs.add(doc);
      ++count;

      // Exhaustion is tested before batchSize and the limit, so taking the last document returns
      // true even when a limit is also reached.
      if (!cursor.hasNext())
        // no more documents to return
        return true;

      if (count == batchSize)
        return false;  // reached max batch size, with data still left

      // Cut the batch off once the accumulated document size
      // exceeds the message limit. The last document added may
      // already take the batch over the limit.
      if (total > limit)
        return false;
    }

    // Reached only when the cursor had no documents on entry.
    return true;
  }

  /**
   * Creates the body of this response in preparation for serialization.
   * After this call, the response body will include a cursor id,
   * namespace, and optionally a first or next batch.  This depends
   * on arguments to this method.
   * @param withBatch Indicates whether to include batch data.
   * @param isFirstBatch If true, a "firstBatch" will be created;
   * otherwise, a "nextBatch" will be created.
   * Ignored if withBatch is false.  
   */
  void makeCursorBody(boolean withBatch, boolean isFirstBatch)
  {
    // An existing body is kept and gains a "cursor" field. A new body starts with "ok" set to
    // BSON_DOUBLE_ONE.
    if (body == null)
    {
      body = new BsonDocument();
      body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    BsonDocument curid = new BsonDocument();
    curid.append("id", new BsonInt64(cursorNum));
    if (namespace != null)
      curid.append("ns", new BsonString(namespace));

    if (withBatch)
    {
      BsonArray arr = new BsonArray(this.docs);
      String arrname = isFirstBatch ? "firstBatch" : "nextBatch";
      curid.append(arrname, arr);
      docs.clear();
    }

    // The cursor and first row numbers are zeroed once used, so a second call writes cursor id 0.
    this.firstRowNum = 0;
    body.append("cursor", curid);
    cursorNum = 0;
  }
}
