package oracle.ml.agg;

import java.util.Iterator;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;

/**
 * The output of an aggregation pipeline: its documents, one at a time.
 */
public class PipelineStage
{
  private final Iterator<BsonDocument> docs;

  public PipelineStage(Iterable<BsonDocument> docs)
  {
    // The iterator is taken once here, so the documents can be read through only once.
    this.docs = docs.iterator();
  }

  /** The next document, null when there are no more. */
  public BsonDocument next()
  {
    // Null marks the end, so a null element in the iterable would end the read early.
    return docs.hasNext() ? docs.next() : null;
  }

  public boolean hasNext()
  {
    return docs.hasNext();
  }

  public void close() throws MongoSodaException
  {
  }
}
