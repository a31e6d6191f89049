package oracle.ml.oson;

import jakarta.json.JsonException;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.BitSet;

import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinarySubType;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 DocumentCodecFactory for codecs that convert documents between BSON
 and OSON. */

public class BsonOsonCodecFactory extends DocumentCodecFactory 
{
  private final static int OID_BYTES = 12;
  private final static int UUID_BYTES = 16;
    
  private final OracleJsonFactory osonFactory;
    
  public BsonOsonCodecFactory() 
  { 
    super();
    osonFactory = new OracleJsonFactory();
  }
    
  /**
     Creates a BSON/OSON codec factory using the given factory
     provider and a new OracleJsonFactory.
    
     @param provider The provided factory of JsonGenerators,
     JsonParsers and JsonParserFactories.
  */
  public BsonOsonCodecFactory(JsonFactoryProvider provider)
  {
    super(provider);
    osonFactory = new OracleJsonFactory();
  }

  /**
     Creates a DocumentCodec for BSON/OSON data that uses the factory
     provider set for this factory, if any.
    
     @return The new BSON/OSON codec for a single document.
  */
  @Override
  public DocumentCodec getCodec()
  {
    if (factoryProvider == null)
      setFactoryProvider(new JsonFactoryProvider());
    return new BsonOsonDocumentCodec(factoryProvider, osonFactory);
  }
    
  public class BsonOsonDocumentCodec extends DocumentCodec<BsonDocument>
  {
    private final OracleJsonFactory osonFactory;

    // BSON value written as the document key when re-encoding

    private BsonValue bsonKey;

    BsonOsonDocumentCodec(JsonFactoryProvider jprovider,
                          OracleJsonFactory   osonFactory)
    {
      super(jprovider);
      this.osonFactory = osonFactory;
      // BSON documents keep their key in the root "_id" field; setKeyPath rejects any other path.
      keySteps = new String[1];
      keySteps[0] = "_id";
    }

    /**
       Sets the BSON value written as the document key when the
       document is encoded as OSON.
    */
    
    public void setBsonKey(BsonValue newkey) { bsonKey = newkey; }
    
    @Override
    public void loadImage(byte[] docImage)
    {
      // Clears cached forms and key state left from a previous document.
      reset();
      image = docImage;
    }
    
    /**
       Throws an exception, as BSON documents only look for '_id' in
       the top level object.
    */
    
    public void setKeyPath(String[] keySteps)
    {
      throw makeException(Message.EX_OPER_NOT_ALLOWED,
                          new Object[]{"setKeyPath", "BSON"});
    }
    
    /**
       {@inheritDoc}
       
       This BSON/OSON codec supports conversions between the two
       formats, which is attempted when the requested type does not
       match the type of the encoded image.
    */
    
    @Override
    public BsonDocument getDocument()
    {
      if (doc != null) { // doc is an instance of BsonDocument
        // A pending key change is applied by dropping the cached document and rebuilding it from
        // the OSON image, which goes through the key replacement.
        if(rekeyingCheck())
        {
          if (image == null)
            image = getImage();
          doc = null;
        }
        else
          return (BsonDocument)doc;
      }
      if (doc == null) {
        if (image != null)
          doc = osonToBson(image);
        else { 
          doc = docFromJson();
          // A document parsed from JSON has had no key replacement, so it is round-tripped through
          // OSON by the recursive call.
          if (rekeyingCheck())
            doc = getDocument();
        }
      }
      return (BsonDocument)doc;
    }
    
    /**
       {@inheritDoc}
       
       This BSON/OSON codec supports conversions between the two
       formats, which is attempted when the requested type does not
       match the type of the encoded image.
    */
    
    @Override
    public byte[] getImage()
    {
      if (image != null) { 
        // A pending key change forces a decode and re-encode, so the new image carries the
        // replacement key.
        if(rekeyingCheck())
        {
          if (doc == null)
            doc = getDocument();
          image = null;
        }
        else
          return image;	
      }
      if (image == null)
      {
        if (doc == null)
          doc = docFromJson();
        if (doc != null)
          image = bsonToOson((BsonDocument)doc);
        else {
          // With no document and no text, there is nothing to encode and no key change can be
          // applied, so the pending change is dropped.
          rekeyingClear();
        }
      }
      return image;
    }
      
    
    /**
       {@inheritDoc}
       
       This BSON/OSON codec supports conversions between the two
       formats, which is attempted when the requested type does not
       match the type of the encoded image.
    */
    
    @Override
    public String getString()
    {
      if (jsonText == null && jsonUnicode == null) {
        if (doc == null)
          doc = getDocument();
        jsonText = docToJson();
      }
      return super.getString();
    }
    
    /**
       {@inheritDoc}
       
       This BSON/OSON codec supports conversions between the two
       formats, which is attempted when the requested type does not
       match the type of the encoded image.
    */
    
    @Override
    public byte[] getUnicode()
    {
      if (jsonText == null && jsonUnicode == null) {
        if (doc == null)
          doc = getDocument();
        jsonText = docToJson();
      }
      return super.getUnicode();
    }
    
    /**
       {@inheritDoc}
       
       This BSON/OSON codec supports implementations for
       getDocument(BsonDocument), getDocument(OracleJsonValue) and
       getDocument(JsonValue); other requests are passed to the
       superclass, which may lead to an Exception.
    */	
    
    @Override
    @SuppressWarnings("unchecked")
    public Object getDocument(Class clazz) throws JsonException
    {
      if (BsonDocument.class.equals(clazz))
        return getDocument();
      else if (OracleJsonValue.class.equals(clazz)) {
        image = getImage();
        // The returned value wraps the cached image array rather than copying it.
        if (image != null)
          return osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
      } else if (JsonValue.class.equals(clazz)) {
        image = getImage();
        if (image != null) {
          OracleJsonValue odoc =
            osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
          return odoc.wrap(JsonValue.class);
        }
      }
      return super.getDocument(clazz);
    }
    
    /**
       Encodes the document as OSON, applying any key replacement,
       then clears the other cached forms and the BSON key.
    */
    
    byte[] bsonToOson(BsonDocument doc) throws JsonException {
      // Each call consumes bsonKey, so a key set with setBsonKey applies to one encoding only.
      image = bsonToOson(newKey, doc, removeKey);
      jsonText = null;
      jsonUnicode = null;
      // Afterwards only the image is cached; the other forms are rebuilt from it on demand.
      this.doc = null;
      rekeyingClear();
      bsonKey = null;
      return image;
    }
    
    /**
       Decodes an OSON image into a BSON document, applying any key
       replacement, then clears the other cached forms.
    */
    
    BsonDocument osonToBson(byte[] osonImage) throws JsonException
    {
      doc = osonToBsonDocument(osonImage, newKey);
      jsonText = null;
      jsonUnicode = null;
      image = null;
      rekeyingClear();
      return (BsonDocument)doc;
    }
    
    /**
       Helper to parse JSON text into a BSON document. 
       
       @return The decoded document, or null if no text version is
       available.
    */
    
    BsonDocument docFromJson()
    {
      jsonText = super.getString();
      if (jsonText == null)
        return null;
      else
        return BsonDocument.parse(jsonText);
    }
    
    /**
       Helper to generate a JSON version of the BSON document.
       
       @return The document as a JSON-encoded string, or null if the
       document is not parsed.
    */
    
    String docToJson()
    {
      if (doc == null)
        return null;
      else 
        return ((BsonDocument)doc).toJson(JsonWriterSettings.builder()
                                          .outputMode(JsonMode.EXTENDED)
                                          .build());
    }

    /**
       Helper to encode/decode a BSON document with no key
       replacement or checking.
       
       @param byteBuffer A ByteBuffer containing BSON data
       
       @return OSON image
    */
    
    private byte[] bsonToOson(ByteBuffer byteBuffer) throws JsonException {
      BsonBinaryReader bsonReader = new BsonBinaryReader(byteBuffer);
      byte[] osonImage = bsonToOson(null, bsonReader, false);
      bsonReader.close();
      return osonImage;
    }
    
    /**
       Helper to encode a BsonDocument as an OSON image.
       
       @param injectKey Replacement key, or null.
       @param doc BsonDocument to encode
       @param removeKey Whether an existing top-level key is dropped.
       
       @return OSON image
    */
    
    public byte[] bsonToOson(String injectKey, BsonDocument doc, boolean removeKey)
      throws JsonException 
    {
      BsonDocumentReader bsonReader = new BsonDocumentReader(doc);
      byte[] osonImage = bsonToOson(injectKey, bsonReader, removeKey);
      bsonReader.close();
      return osonImage;
    }
    
    public byte[] bsonToOson(String injectKey, BsonReader bsonReader, boolean removeKey) 
      throws JsonException 
    {
      ByteArrayOutputStream out = getBAOS();
      out.reset();
      OracleJsonGenerator generator =
        osonFactory.createJsonBinaryGenerator(out);
      boolean atEndOfDocument = false;
      // Bit n is set when the container at depth n is an array. The BSON reader reports
      // END_OF_DOCUMENT for both arrays and documents, so this is the only way to pick
      // readEndArray or readEndDocument.
      BitSet inArray = new BitSet();
      boolean foundKey = false;
      int depth = 0;
      // Walks the BSON stream as a flat event sequence rather than recursing. depth is 0 before
      // the root opens and returns to 0 when it closes, which ends the loop. Keys are read only
      // inside objects, because array elements carry no names that are written out.
      while (!atEndOfDocument) {  // stop after root document ends 
        BsonType type = bsonReader.readBsonType();
        if (depth > 0 && !inArray.get(depth) &&
            type != BsonType.END_OF_DOCUMENT) {
          String key = bsonReader.readName();
          // Only the root object's own "_id" counts; the same name at deeper levels is copied as
          // an ordinary field.
          if (key.equals(keySteps[0]) && depth == 1) {
            foundKey = true;
            if (removeKey) {
              bsonReader.skipValue();
              // The skipped field writes no key or value, so the loop goes straight to the next
              // type without passing through the switch.
              continue;   // queue up the next value
            }
          }
          generator.writeKey(key);  // write out the existing key
        }
        
        switch (type) {
        case DOCUMENT:                      // start nested document
          bsonReader.readStartDocument();
          generator.writeStartObject();
          depth++;
          inArray.clear(depth);
          break;
        case END_OF_DOCUMENT:               // end document or array
          if (inArray.get(depth)) 
            bsonReader.readEndArray();
          else 
            bsonReader.readEndDocument();
          if (--depth == 0) {
            atEndOfDocument = true;
            // Write the key at the end if one is given, and either
            // not in the source document or being replaced
            if ((!foundKey || (removeKey)) &&
                (injectKey != null || bsonKey != null)) {
              generator.writeKey(keySteps[0]);
            
              // Find the type of the bson key
              if (bsonKey != null) {
                  
                BsonType btype = bsonKey.getBsonType();
                switch (btype) {
                case STRING:
                  generator.write(bsonKey.asString().getValue());
                  break;
                case INT32:
                  generator.write(bsonKey.asInt32().getValue());
                  break;
                case DECIMAL128:
                  // Decimal128 values with no BigDecimal form raise ArithmeticException and take
                  // the DOUBLE case below.
                  try {
                    BigDecimal decval = valueToDecimal(bsonKey.asDecimal128().getValue());
                    generator.write(decval);
                    break;
                  } catch (ArithmeticException e) {
                    // fall through to writing as double
                  }
                case DOUBLE:
                  generator.write(bsonKey.asDouble().getValue());
                  break;
                case INT64:
                  generator.write(bsonKey.asInt64().getValue());
                  break;
                case OBJECT_ID:
                  generator.writeId(bsonKey.asObjectId().getValue().toByteArray());
                  break;
                case DATE_TIME:
                  writeDateTime(generator, bsonKey.asDateTime().getValue());
                  break;
                default:
                  generator.write(injectKey.toString());
                  break;
                }
              } else {
                generator.write(injectKey);
              }
            }
          }
          generator.writeEnd();
          break;
          
        case ARRAY:                           // start nested array
          bsonReader.readStartArray();
          generator.writeStartArray();
          depth++;
          inArray.set(depth);
          break;
          
        case BOOLEAN:               // value cases
          boolean boolVal = bsonReader.readBoolean();
          generator.write(boolVal);
          break;
        case DOUBLE:
          double doubleVal = bsonReader.readDouble();
          generator.write(doubleVal);
          break;
        case INT32:
          int int32Val = bsonReader.readInt32();
          generator.write(int32Val);
          break;
        case INT64:
          long int64Val = bsonReader.readInt64();
          generator.write(int64Val);
          break;
        case DECIMAL128:
          Decimal128 decimal128Val = bsonReader.readDecimal128();
          // NaN and the infinities have no BigDecimal form. Their Decimal128 text ("NaN",
          // "Infinity", "-Infinity") is accepted by Double.parseDouble, so they are stored as
          // doubles.
          try {
            BigDecimal decval = valueToDecimal(decimal128Val);
            generator.write(decval);
            break;
          } catch (ArithmeticException e) {
            // fall through to writing as double
          }
          generator.write(Double.parseDouble(decimal128Val.toString()));            
          break; 
        case STRING:
          String stringVal = bsonReader.readString();
          generator.write(stringVal);
          break;
          
        case OBJECT_ID:
          ObjectId objectIdVal = bsonReader.readObjectId();
          generator.writeId(objectIdVal.toByteArray());
          break;
        case DATE_TIME:
          long dateTime = bsonReader.readDateTime();
          writeDateTime(generator, dateTime);
          break;
        case NULL:
          bsonReader.readNull();
          generator.writeNull();
          break;
        case BINARY:
          byte subtype = bsonReader.peekBinarySubType();
          // Only BSON subtypes 0 (generic), 3 and 4 (the two UUID subtypes) are accepted. Subtype
          // 0 is written as plain binary, and the UUID subtypes as an id value.
          if (subtype != 0 && subtype != 4 && subtype != 3) {
            throw makeException(MongoMessage.RR_INVALID_SUBTYPE,
                                new Object[]{Byte.toString(subtype)});
          }
          BsonBinary binVal = bsonReader.readBinaryData();
          if (subtype == 0)
            generator.write(binVal.getData());
          else
            generator.writeId(binVal.getData());
          break;
        default:
          throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE,
                              new Object[]{type.toString()});
        }
      }
      generator.close();
      // The stream is shared through getBAOS, so it is reset before use and again after the bytes
      // are copied out.
      byte[] result = out.toByteArray();
      out.reset();
      return result;
    } 
    
    
    /**
     * A BSON date-time is milliseconds since the epoch. It is stored as a UTC offset date-time so
     * the instant is kept exactly.
     */
    private void writeDateTime(OracleJsonGenerator generator, long dateTime) {
      Instant instant = Instant.ofEpochMilli(dateTime);
      OffsetDateTime odt = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
      generator.write(odt);
    }
    
    /**
     * Copies parser events into the writer until depth returns to 0. Called with depth 0 while the
     * parser is positioned on a single value, it copies only that value: one event for a scalar,
     * or up to the matching end for a container. Called with depth 1 after the root START_OBJECT,
     * it copies the rest of the root.
     */
    private void writeEvents(OracleJsonParser parser, BsonBinaryWriter bsonWriter,
                             int depth) throws JsonException 
    {
      boolean isStringID = false;
      String key = "";
      do { 
        OracleJsonParser.Event event = parser.next();
        switch (event) {
        case START_OBJECT:       // object is nested
          if (isStringID) {
            isStringID = false;
            parser.skipObject();
            break;
          }
          ++depth;
          bsonWriter.writeStartDocument();
          break;
        case END_OBJECT:         // end object
          --depth;
          bsonWriter.writeEndDocument();
          break;
        case START_ARRAY:        // array is nested
          depth++;
          bsonWriter.writeStartArray();
          break;
          
        case END_ARRAY:          // end array
          depth--;
          bsonWriter.writeEndArray();
          break;
          
        case KEY_NAME:           // field name
          key = parser.getString();
          // A root-level "_id" is never copied here, because osonToBson has already written the
          // key first. The flag makes the next value event, or a whole object, be skipped.
          if (key.equals(keySteps[0]) && depth == 1) {
            isStringID = true;
            break;
          }
          bsonWriter.writeName(key);
          break;
          
        case VALUE_DECIMAL:      // parsed value
          if (isStringID) {
            isStringID = false;
            break;
          }
          OracleJsonDecimal decimal = parser.getValue().asJsonDecimal();
          OracleJsonDecimal.TargetType targetType = decimal.getTargetType();
          // Decimals with no target type become BSON doubles. INT, LONG and DECIMAL map to int32,
          // int64 and Decimal128.
          if (targetType == null) {
            bsonWriter.writeDouble(decimal.doubleValue());
          } else {
            switch (targetType) {
            case INT:
              int int32Val = decimal.intValue();
              bsonWriter.writeInt32(int32Val);
              break;
            case LONG:
              long int64Val = decimal.longValue();
              bsonWriter.writeInt64(int64Val);
              break;
            case DECIMAL:
              BigDecimal decimal128Val = decimal.bigDecimalValue();
              bsonWriter.writeDecimal128(new Decimal128(decimal128Val));
              break;
            default:
              break;
            }
          }
          break;

        case VALUE_FLOAT:
        case VALUE_DOUBLE:
          if (isStringID) {
            isStringID = false;
            break;
          }
          bsonWriter.writeDouble(parser.getDouble());
          break;

        case VALUE_STRING:
          if (isStringID) {
            isStringID = false;
            break;
          }
          bsonWriter.writeString(parser.getString());
          break;
        case VALUE_NULL:
          if (isStringID) {
            isStringID = false;
            break;
          }
          bsonWriter.writeNull();
          break;
        case VALUE_TRUE:
          if (isStringID) {
            isStringID = false;
            break;
          }
          bsonWriter.writeBoolean(true);
          break;
        case VALUE_FALSE:
          if (isStringID) {
            isStringID = false;
            break;
          }
          bsonWriter.writeBoolean(false);
          break;
        case VALUE_BINARY:
          if (isStringID) {
            isStringID = false;
            break;
          }
          OracleJsonBinary bin = parser.getValue().asJsonBinary();
          byte[] binVal = bin.getBytes();
          // Id binaries are restored by length: 12 bytes becomes an ObjectId, 16 bytes a
          // standard-subtype UUID, and any other length a generic binary.
          if (bin.isId()) {
            if (binVal.length == OID_BYTES)
              bsonWriter.writeObjectId(new ObjectId(binVal));
            else if (binVal.length == UUID_BYTES) {
              bsonWriter.writeBinaryData(new BsonBinary(BsonBinarySubType.UUID_STANDARD,
                                                        binVal));
            } else {
              bsonWriter.writeBinaryData(new BsonBinary(binVal));
            }
          } else {
            bsonWriter.writeBinaryData(new BsonBinary(binVal));
          }
          break;  
                 
        case VALUE_TIMESTAMP:
        case VALUE_DATE:
          if (isStringID) {
            isStringID = false;
            break;
          }
          // Date and timestamp values carry no offset, so they are read as UTC.
          LocalDateTime ldt = parser.getLocalDateTime();
          writeInstant(ldt.toInstant(ZoneOffset.UTC), bsonWriter);
          break;

        case VALUE_TIMESTAMPTZ:  
          if (isStringID) {
            isStringID = false;
            break;
          }
          OffsetDateTime odt = parser.getOffsetDateTime();
          writeInstant(odt.toInstant(), bsonWriter);
          break;
        case VALUE_INTERVALDS:
        case VALUE_INTERVALYM:
          bsonWriter.writeString(parser.getString());
          break;
        default:
          break;
        }
      } while (depth != 0);
    }
    
    private void writeInstant(Instant instant, BsonBinaryWriter bsonWriter) {
      // Converts to epoch milliseconds, dropping sub-millisecond nanos. getNano is never negative,
      // so times before the epoch still come out right. Example: 0.5 s before the epoch is second
      // -1 plus 500000000 ns, and -1000 + 500 = -500 ms.
      long total = (instant.getEpochSecond() * 1000L) +
        (instant.getNano() / 1000000);
      bsonWriter.writeDateTime(total);
    }

    private RawBsonDocument osonToBsonDocument(byte[] osonImage, String newKey) throws JsonException {
      return new RawBsonDocument(osonToBson(osonImage, newKey));
    }
    
    private boolean keyMatchesString(OracleJsonValue val, String skey) {
      if (val == null) return false;
      String sval = null;
      switch (val.getOracleJsonType()) {
      case STRING:
        return skey.equals(val.asJsonString().getString());
      case BINARY:
            
        // Binary keys compare without regard to case
            
        sval = val.asJsonBinary().getString();
        return skey.equalsIgnoreCase(sval);
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
        return checkNumericKey(skey, val.asJsonNumber().bigDecimalValue());
      default:
            
        return false;		
      }
    }

    /**
     * Builds BSON with "_id" as the first field. That field is either the document's existing key
     * or the replacement soid.
     */
    private byte[] osonToBson(byte[] osonImage, String soid) throws JsonException {

      ByteBuffer byteBuffer = ByteBuffer.wrap(osonImage);     
      BasicOutputBuffer outBuffer = new BasicOutputBuffer();
      BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
      // The existing key is kept unless removeKey is set
      boolean keepExistingKey = !removeKey;
      // When a replacement is requested, the document is read once to compare keys. If the
      // existing key already equals soid, it is kept, so its original type (for example an id
      // binary) is not lost to a string.
      if (soid != null && removeKey) {
        // Keep the existing key if it matches the replacement key
        OracleJsonValue doc = osonFactory.createJsonBinaryValue(byteBuffer);
        if(keyMatchesString( doc.asJsonObject().get(keySteps[0]), soid))
          keepExistingKey = true;
        // Rewinds so the parser created below starts reading from position zero.
        byteBuffer.rewind();
      }
      OsonParserImpl binaryParser = (OsonParserImpl)osonFactory
        .createJsonBinaryParser(byteBuffer);

      OracleJsonParser.Event event = binaryParser.next();
      // Only an object can become a BSON document; the writer is closed before throwing.
      if (event != OracleJsonParser.Event.START_OBJECT) {
        writer.close();
        throw makeException(Message.EX_DOCUMENT_NOT_OBJECT, new Object[0]);
      }
      writer.writeStartDocument();
      if (keepExistingKey) {
        // Position the parser at the top-level key field, if present
        keepExistingKey = binaryParser.toEntry(keySteps[0]);
        if (keepExistingKey) {
          writer.writeName(keySteps[0]);
          writeEvents(binaryParser, writer, 0);
          // After copying the key value, the parser restarts and skips past the root START_OBJECT,
          // so the full pass at depth 1 begins with the first field. Setting soid to null stops a
          // second key being written.
          binaryParser.reset();
          binaryParser.next();
          soid = null;
        }
      }
      if (soid != null && !keepExistingKey) {
        writeKey(writer, soid);
      }
      writeEvents(binaryParser, writer, 1);
      writer.close();
      return outBuffer.toByteArray();
    }
      
    private void writeKey(BsonWriter writer, String skey)
      throws JsonException
    {
      if (skey == null)
        return;
      int slen = skey.length();
      writer.writeName(keySteps[0]);
      if (keyIsId) {
        // With keyIsId, 24 hex characters (12 bytes) become an ObjectId and 32 hex characters (16
        // bytes) a standard UUID. Any other string stays a string.
        if (slen == 24 && ByteArray.isHex(skey)) {
          ObjectId okey = new ObjectId(skey);
          writer.writeObjectId(okey);
          return;
        } else if (slen == 32 && ByteArray.isHex(skey)) {
          BsonBinary ukey = new BsonBinary(BsonBinarySubType.UUID_STANDARD,
                                           ByteArray.hexToRaw(skey));
          writer.writeBinaryData(ukey);
          return;
        }
      }
      writer.writeString(skey);
    }
      
    private String printKey(BsonValue kval)  
    {
      if (kval == null)
        return "";
      BsonType btype = kval.getBsonType();
      switch (btype) {
      case STRING:
        return kval.asString().getValue();
      case INT32:
        return Integer.toString(kval.asNumber().intValue());
      case DECIMAL128:
        try {
          BigDecimal dval = valueToDecimal(kval.asDecimal128().getValue());
          return dval.toString();
        } catch (ArithmeticException e) {
          // convert to double and return
        }
      case DOUBLE:
        return Double.toString(kval.asNumber().doubleValue());
      case INT64:
        return Long.toString(kval.asNumber().longValue());
      case OBJECT_ID:
        return kval.asObjectId().getValue().toHexString();
      case DATE_TIME:
        return Long.toString(kval.asDateTime().getValue());
      case BINARY:
        BsonBinary bval = kval.asBinary();
        // UUIDs print as lower-case hex, other binaries as hex
        String sval;
        // Standard-subtype UUIDs print as lower-case hex; other subtypes use rawToHex.
        if (bval.getType() == BsonBinarySubType.UUID_STANDARD.getValue()) 
          sval = ByteArray.rawToLowerHex(bval.getData());
        else
          sval = ByteArray.rawToHex(bval.getData());
        return sval;
      default:
        // Key types with no text form raise an error only when needViable is set; otherwise null
        // is returned.
        if (needViable)
          throw makeException(Message.EX_KEY_MUST_BE_STRING, new Object[0]);
        else
          return null;
      }
    }

  }

  /* Helper to convert a BSON Decimal128 into a BigDecimal. Both
   * positive and negative zero are returned as BigDecimal.ZERO.
   *
   * @param decval The BSON representation of a decimal value.
   *
   * @return The equivalent BigDecimal.
   *
   * @throws ArithmeticException If the value has no BigDecimal form.
   */
  
  private BigDecimal valueToDecimal(Decimal128 decval)
    throws ArithmeticException
  {
    // Zero is handled first, so a Decimal128 negative zero does not go through bigDecimalValue,
    // which has no BigDecimal form for it.
    if(!decval.equals(Decimal128.POSITIVE_ZERO) &&
       !decval.equals(Decimal128.NEGATIVE_ZERO))
      return decval.bigDecimalValue();
    return(BigDecimal.ZERO);
  }
}
