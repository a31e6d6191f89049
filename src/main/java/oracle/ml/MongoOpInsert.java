/*
 * Decodes a legacy insert message body into flags, a collection name and all documents after them,
 * and prints them. Instances are shared and reset before each read, so reset must empty the list
 * or documents from earlier messages would carry over.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB INSERT operation.
 */
public class MongoOpInsert extends MongoOpCollection
{
  private ArrayList<BsonDocument> documents = new ArrayList<>();

  /**
   * Gets the operation type.
   */
  @Override
  public OpType getType()
  {
    return OpType.INSERT;
  }

  /**
   * Returns all document instances for this operation.
   * @return A list with all document instances for this operation.
   */
  public List<BsonDocument> getDocuments()
  {
    // Returns the live list, not a copy; a later reset empties it for the caller too.
    return documents;
  }

  public void addDocument(RawBsonDocument doc)
  {
    documents.add(doc);
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // Flags precede the collection name here, unlike in the delete and update layouts.
    setFlags(in.readInt32());
    setFullCollectionName(in.readCString());
    while (in.hasRemaining())
    {
      addDocument(readDocument(in));
    }
  }

  @Override
  public void reset()
  {
    super.reset();
    documents.clear();
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("INSERT\n");
    super.toString(sb);
    if (documents.size() > 0)
    {
      sb.append("[\n");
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
}
