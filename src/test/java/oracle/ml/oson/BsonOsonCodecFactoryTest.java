/*
 * Tests the codec that BsonOsonCodecFactory gives, which turns a BsonDocument into an OSON byte
 * image and back. Two helpers each take a fresh codec, load one side, set the key options and read
 * the other side. One test round-trips a document of many BSON types. One checks how "_id" is
 * injected, kept, removed or replaced in each direction. One checks the JsonException thrown for a
 * regular expression, for binary subtype 5 and for bytes that are not an image.
 */
package oracle.ml.oson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonException;

import java.math.BigDecimal;
import java.util.UUID;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import oracle.json.common.DocumentCodec;

/**
 * The BSON/OSON transcoder: BSON documents to OSON images and back, with the "_id" key kept, injected or removed.
 */
class BsonOsonCodecFactoryTest {

    @SuppressWarnings("unchecked")
    private static DocumentCodec<BsonDocument> codec() {
        return new BsonOsonCodecFactory().getCodec();
    }

    /**
     * A non-null key is passed as the new key with its flag on, and a null key turns the flag off;
     * removeKey asks for a stored "_id" to be dropped. Both options are set after loading and
     * before reading, the order both helpers keep.
     */
    private static byte[] oson(BsonDocument doc, String key, boolean removeKey) {
        DocumentCodec<BsonDocument> c = codec();
        c.loadDocument(doc);
        c.setRemoveKey(removeKey);
        c.setNewKey(key, key != null);
        return c.getImage();
    }

    /**
     * Decodes an image under the same key options that oson takes, with the same order of calls.
     */
    private static BsonDocument bson(byte[] image, String key, boolean removeKey) {
        DocumentCodec<BsonDocument> c = codec();
        c.loadImage(image);
        c.setRemoveKey(removeKey);
        c.setNewKey(key, key != null);
        return c.getDocument();
    }

    @Test
    void typesSurviveTheRoundTrip() {
        ObjectId id = new ObjectId();
        UUID uuid = UUID.randomUUID();
        // Holds one value of each BSON type the codec is expected to carry: a long of 2^40 =
        // 1099511627776 that does not fit an int, a Decimal128, a binary made from a UUID and a
        // nested array of mixed types.
        BsonDocument doc = new BsonDocument("_id", new BsonObjectId(id))
                .append("int", new BsonInt32(7))
                .append("long", new BsonInt64(1L << 40))
                .append("double", new BsonDouble(2.5))
                .append("dec", new BsonDecimal128(new Decimal128(new BigDecimal("12.345"))))
                .append("date", new BsonDateTime(1700000000123L))
                .append("bin", new BsonBinary(new byte[] { 1, 2, 3 }))
                .append("uuid", new BsonBinary(uuid))
                .append("flag", BsonBoolean.TRUE)
                .append("none", BsonNull.VALUE)
                .append("nested", new BsonDocument("a", new BsonArray(java.util.List.of(new BsonString("x"), new BsonInt32(1)))));
        // No key option is set in either direction, so "_id" stays as stored and whole-document
        // equality covers every field.
        BsonDocument back = bson(oson(doc, null, false), null, false);
        assertEquals(doc, back);
        // Checks that the UUID binary comes back with the standard UUID subtype, 4, which new
        // BsonBinary(UUID) gives it.
        assertEquals(BsonBinarySubType.UUID_STANDARD.getValue(), back.getBinary("uuid").getType());
    }

    @Test
    void keyIsInjectedKeptOrRemoved() {
        ObjectId id = new ObjectId();
        BsonDocument noKey = new BsonDocument("a", new BsonInt32(1));
        // a missing key is injected as a string
        BsonDocument injected = bson(oson(noKey, id.toHexString(), false), null, false);
        assertEquals(new BsonString(id.toHexString()), injected.get("_id"));
        // on decoding, a key of 24 hex digits becomes an ObjectId
        assertEquals(new BsonObjectId(id), bson(oson(noKey, null, false), id.toHexString(), false).get("_id"));
        // an existing key is kept unless it is removed
        BsonDocument withKey = new BsonDocument("_id", new BsonString("k1")).append("a", new BsonInt32(1));
        // The stored "k1" survives although "other" was offered, because removeKey is false.
        assertEquals(new BsonString("k1"), bson(oson(withKey, "other", false), null, false).get("_id"));
        // With removeKey and no new key, the stored key is dropped and nothing takes its place.
        assertFalse(bson(oson(withKey, null, true), null, false).containsKey("_id"));
        // on decoding, the stored key is replaced by the given one when it is removed, and kept when it matches
        byte[] image = oson(withKey, null, false);
        assertEquals(new BsonString("k2"), bson(image, "k2", true).get("_id"));
        assertEquals(new BsonString("k1"), bson(image, "k1", true).get("_id"));
        // The replacing key is the first key of the decoded document.
        assertEquals("_id", bson(image, "k2", true).getFirstKey());
    }

    @Test
    void unsupportedValuesAreRejected() {
        // The message names the BSON type of the value that is rejected.
        JsonException regex = assertThrows(JsonException.class,
                () -> oson(new BsonDocument("r", new BsonRegularExpression("a.*")), null, false));
        assertTrue(regex.getMessage().contains("REGULAR_EXPRESSION"));
        // Subtype 5 is rejected, while the generic subtype of {1, 2, 3} and the UUID subtype pass
        // in the round-trip test; the message carries the subtype number.
        JsonException subtype = assertThrows(JsonException.class,
                () -> oson(new BsonDocument("b", new BsonBinary((byte) 5, new byte[] { 1 })), null, false));
        assertTrue(subtype.getMessage().contains("5"));
        // Five arbitrary bytes fail to load as an image, and decoding throws the same exception
        // type as encoding.
        assertThrows(JsonException.class, () -> bson(new byte[] { 1, 2, 3, 4, 5 }, null, false));
    }
}
