/*
 * Holds one decoded command request: read pulls the database name and command name as C strings,
 * then a metadata document, an arguments document, and any further documents until the input is
 * drained. The getters hand these fields to the command handler, reset clears them so one object
 * can serve the next request, and toString renders them for debugging.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * The class related to MongoDB commands.
 */
public class MongoOpCommand extends MongoOp
{
  String                     database;
  String                     commandName;
  BsonDocument               metadata;
  BsonDocument               arguments;
  /**
   * Created once per object and emptied by reset rather than replaced, so the list returned by
   * getDocuments is the live one and empties on reset.
   */
  ArrayList<BsonDocument>    documents           = new ArrayList<BsonDocument>();

  public String getDatabase()
  {
    return database;
  }

  public String getCommandName()
  {
    return commandName;
  }

  public BsonDocument getMetadata()
  {
    return metadata;
  }

  public BsonDocument getArguments()
  {
    return arguments;
  }

  public List<BsonDocument> getDocuments()
  {
    return documents;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // The order is set by the wire layout, two C strings and then two documents; reading in any
    // other order would misalign every later field.
    database = in.readCString();
    commandName = in.readCString();

    metadata = readDocument(in);
    arguments = readDocument(in);

    // All bytes left after the arguments document are read as trailing documents; if none remain,
    // the list stays empty.
    while (in.hasRemaining())
    {
      documents.add(readDocument(in));
    }
  }

  @Override
  public OpType getType()
  {
    return OpType.COMMAND;
  }

  @Override
  public void reset()
  {
    super.reset();
    
    metadata = null;
    arguments = null;
    database = null;
    commandName = null;
    documents.clear();
  }

  /**
   * Append the request to a string stream
   */
  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("COMMAND\n");
    super.toString(sb);
    sb.append("  database = " + database + "\n");
    sb.append("  commandName = " + commandName + "\n");
    sb.append("  metadata\n");
    // Depends on read having set metadata and arguments.
    sb.append(metadata.toString());
    sb.append("\n");
    sb.append("  arguments\n");
    sb.append(arguments.toString());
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

  /**
   * Get the MongoDB request as a printable string. Mostly used as a debug
   * aid.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }
}
