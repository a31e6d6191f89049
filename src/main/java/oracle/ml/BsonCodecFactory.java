package oracle.ml;

import java.nio.ByteBuffer;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Codecs between BsonDocument, BSON bytes and JSON text (MongoDB
 * relaxed extended JSON, the text form SODA filters and documents take).
 * A new key is put in as "_id" (an ObjectId for 24 hex digits when the
 * key is an id), and removeKey takes the existing "_id" out.
 */
public class BsonCodecFactory extends DocumentCodecFactory
{
  /** The empty document in BSON. */
  public static final RawBsonDocument EMPTY_RAW = RawBsonDocument.parse("{}");

  private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
  private static final BsonDocumentCodec BSON = new BsonDocumentCodec();

  public BsonCodecFactory()
  {
  }

  @Override
  public DocumentCodec<BsonDocument> getCodec()
  {
    return new BsonJsonCodec(factoryProvider);
  }

  static final class BsonJsonCodec extends DocumentCodec<BsonDocument>
  {
    BsonJsonCodec(JsonFactoryProvider provider)
    {
      super(provider);
    }

    /** The document with the key changes applied, which are then done. */
    private BsonDocument rekeyed()
    {
      // The source used, in order: the decoded document, then the BSON image, then the JSON text
      // parsed again.
      BsonDocument d;
      if (doc != null)
        d = (BsonDocument) doc;
      else if (image != null)
        d = new RawBsonDocument(image);
      else
        d = BsonDocument.parse(super.getString());
      if (rekeyingCheck())
      {
        BsonValue id = d.get("_id");
        // A RawBsonDocument is read-only, so it is decoded into a mutable copy; any other document
        // is cloned before the key change.
        d = d instanceof RawBsonDocument ? ((RawBsonDocument) d).decode(BSON) : d.clone();
        if (removeKey)
          d.remove("_id");
        // A new key replaces an existing _id only when removeKey is set. Otherwise it is added
        // only when there is no _id.
        if (newKey != null && (removeKey || id == null))
          BsonJsonUtils.insertKey(d, newKey);
        rekeyingClear();
        doc = d;
        // The cached forms are dropped so that they are rebuilt from the rekeyed document.
        image = null;
        jsonText = null;
        jsonUnicode = null;
      }
      return d;
    }

    @Override
    public BsonDocument getDocument()
    {
      BsonDocument d = rekeyed();
      doc = d;
      return d;
    }

    @Override
    public byte[] getImage()
    {
      if (image == null || rekeyingCheck())
      {
        BsonDocument d = rekeyed();
        if (d instanceof RawBsonDocument)
        {
          ByteBuffer b = ((RawBsonDocument) d).getByteBuffer().asNIO();
          // Copies just the remaining bytes of the buffer view.
          image = new byte[b.remaining()];
          b.get(image);
        }
        else
        {
          BasicOutputBuffer out = new BasicOutputBuffer();
          BSON.encode(new BsonBinaryWriter(out), d, EncoderContext.builder().build());
          image = out.toByteArray();
        }
      }
      return image;
    }

    @Override
    public String getString()
    {
      // Rebuilt in relaxed extended JSON when no text is cached or a key change is pending.
      // super.getString then returns it.
      if ((jsonText == null && jsonUnicode == null) || rekeyingCheck())
        jsonText = rekeyed().toJson(JSON);
      return super.getString();
    }
  }
}
