/*
 * Stand-in for oracle.sql.json.OracleJsonFactory: reads and writes JSON trees as binary images ("OSON", the
 * stand-in's own encoding, see OracleJsonTree) and as JSON text.
 */
package oracle.sql.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.jdbc.driver.json.binary.OsonParserImpl;

public class OracleJsonFactory {

    public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
        return new TreeGenerator(out);
    }

    /**
     * Only images written by this stub's generator decode here: OSON read from an Oracle database
     * fails in OracleJsonTree.decode with a JsonException, while the real factory parses it.
     */
    public OracleJsonParser createJsonBinaryParser(ByteBuffer image) {
        return new OsonParserImpl(OracleJsonTree.decode(image));
    }

    public OracleJsonValue createJsonBinaryValue(ByteBuffer image) {
        return OracleJsonTree.decode(image);
    }

    public OracleJsonValue createJsonTextValue(InputStream in) {
        return OracleJsonTree.fromText(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public OracleJsonValue createJsonTextValue(Reader in) {
        return OracleJsonTree.fromText(in);
    }

    /** Builds the tree from the events and writes its image when closed. */
    private static final class TreeGenerator implements OracleJsonGenerator {
        private final OutputStream out;
        private final Deque<OracleJsonValue> open = new ArrayDeque<>();
        private OracleJsonValue root;
        private String key;

        TreeGenerator(OutputStream out) {
            this.out = out;
        }

        private OracleJsonGenerator add(OracleJsonValue v) {
            OracleJsonValue parent = open.peek();
            if (parent == null) {
                root = v;
            } else if (parent instanceof OracleJsonTree.Obj) {
                ((OracleJsonTree.Obj) parent).put(key, v);
            } else {
                ((OracleJsonTree.Arr) parent).add(v);
            }
            return this;
        }

        @Override
        public OracleJsonGenerator writeStartObject() {
            OracleJsonTree.Obj o = new OracleJsonTree.Obj();
            add(o);
            open.push(o);
            return this;
        }

        @Override
        public OracleJsonGenerator writeStartArray() {
            OracleJsonTree.Arr a = new OracleJsonTree.Arr();
            add(a);
            open.push(a);
            return this;
        }

        @Override
        public OracleJsonGenerator writeEnd() {
            open.pop();
            return this;
        }

        @Override
        public OracleJsonGenerator writeKey(String key) {
            this.key = key;
            return this;
        }

        @Override
        public OracleJsonGenerator write(String value) {
            return add(OracleJsonTree.string(value));
        }

        @Override
        public OracleJsonGenerator write(int value) {
            return add(OracleJsonTree.number(value));
        }

        @Override
        public OracleJsonGenerator write(long value) {
            return add(OracleJsonTree.number(value));
        }

        @Override
        public OracleJsonGenerator write(double value) {
            return add(OracleJsonTree.number(value));
        }

        @Override
        public OracleJsonGenerator write(BigDecimal value) {
            return add(OracleJsonTree.number(value));
        }

        @Override
        public OracleJsonGenerator write(boolean value) {
            return add(OracleJsonTree.bool(value));
        }

        @Override
        public OracleJsonGenerator write(byte[] value) {
            return add(OracleJsonTree.binary(value, false));
        }

        @Override
        public OracleJsonGenerator write(OffsetDateTime value) {
            return add(OracleJsonTree.timestamp(value));
        }

        @Override
        public OracleJsonGenerator writeId(byte[] value) {
            return add(OracleJsonTree.binary(value, true));
        }

        @Override
        public OracleJsonGenerator writeNull() {
            return add(OracleJsonTree.NULL);
        }

        @Override
        public void close() {
            try {
                out.write(OracleJsonTree.encode(root));
                out.flush();
            } catch (java.io.IOException e) {
                throw new jakarta.json.JsonException(e.getMessage(), e);
            }
        }
    }
}
