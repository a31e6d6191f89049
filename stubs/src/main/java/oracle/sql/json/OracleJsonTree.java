/*
 * Part of the stand-in for Oracle's JSON types (oracle.sql.json): the tree nodes behind OracleJsonValue, JSON text
 * in and out, and the stand-in's binary JSON ("OSON") image: a private tagged encoding of the tree that only the
 * stand-in reads and writes.
 */
package oracle.sql.json;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OracleJsonTree {

    private static final byte[] MAGIC = { 'O', 'S', 'N', 1 };

    private OracleJsonTree() {
    }

    /** An object node. */
    public static final class Obj extends LinkedHashMap<String, OracleJsonValue> implements OracleJsonObject {
        private static final long serialVersionUID = 1L;

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.OBJECT;
        }

        @Override
        public OracleJsonValue put(String key, String value) {
            return put(key, string(value));
        }

        @Override
        public <T> T wrap(Class<T> type) {
            return OracleJsonTree.wrap(this, type);
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    /** An array node. */
    public static final class Arr extends ArrayList<OracleJsonValue> implements OracleJsonArray {
        private static final long serialVersionUID = 1L;

        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.ARRAY;
        }

        @Override
        public <T> T wrap(Class<T> type) {
            return OracleJsonTree.wrap(this, type);
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    /** A scalar node; value is a String, Number, byte[], OffsetDateTime, LocalDateTime or null. */
    public static final class Scalar implements OracleJsonString, OracleJsonDecimal, OracleJsonBinary {
        final OracleJsonType type;
        final Object value;
        final TargetType target;
        final boolean id;

        Scalar(OracleJsonType type, Object value, TargetType target, boolean id) {
            this.type = type;
            this.value = value;
            this.target = target;
            this.id = id;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            return type;
        }

        public Object getJavaValue() {
            return value;
        }

        @Override
        public String getString() {
            return value instanceof byte[] ? oracle.json.util.ByteArray.rawToHex((byte[]) value) : String.valueOf(value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return value instanceof BigDecimal ? (BigDecimal) value
                    : value instanceof Double || value instanceof Float ? BigDecimal.valueOf(((Number) value).doubleValue())
                            : BigDecimal.valueOf(((Number) value).longValue());
        }

        @Override
        public double doubleValue() {
            return ((Number) value).doubleValue();
        }

        @Override
        public TargetType getTargetType() {
            return target;
        }

        @Override
        public int intValue() {
            return ((Number) value).intValue();
        }

        @Override
        public long longValue() {
            return ((Number) value).longValue();
        }

        @Override
        public byte[] getBytes() {
            return (byte[]) value;
        }

        @Override
        public boolean isId() {
            return id;
        }

        @Override
        public <T> T wrap(Class<T> type) {
            return OracleJsonTree.wrap(this, type);
        }

        @Override
        public String toString() {
            return text(this);
        }
    }

    public static final OracleJsonValue TRUE = new Scalar(OracleJsonValue.OracleJsonType.TRUE, Boolean.TRUE, null, false);
    public static final OracleJsonValue FALSE = new Scalar(OracleJsonValue.OracleJsonType.FALSE, Boolean.FALSE, null, false);
    public static final OracleJsonValue NULL = new Scalar(OracleJsonValue.OracleJsonType.NULL, null, null, false);

    public static OracleJsonValue string(String s) {
        return new Scalar(OracleJsonValue.OracleJsonType.STRING, s, null, false);
    }

    public static OracleJsonValue number(Number n) {
        if (n instanceof Double || n instanceof Float) {
            return new Scalar(OracleJsonValue.OracleJsonType.DOUBLE, n.doubleValue(), null, false);
        }
        OracleJsonDecimal.TargetType t = n instanceof Integer ? OracleJsonDecimal.TargetType.INT
                : n instanceof Long ? OracleJsonDecimal.TargetType.LONG : OracleJsonDecimal.TargetType.DECIMAL;
        return new Scalar(OracleJsonValue.OracleJsonType.DECIMAL, n, t, false);
    }

    public static OracleJsonValue binary(byte[] b, boolean id) {
        return new Scalar(OracleJsonValue.OracleJsonType.BINARY, b, null, id);
    }

    public static OracleJsonValue timestamp(OffsetDateTime t) {
        return new Scalar(OracleJsonValue.OracleJsonType.TIMESTAMPTZ, t, null, false);
    }

    public static OracleJsonValue bool(boolean b) {
        return b ? TRUE : FALSE;
    }

    // ---------------------------------------------------------------- JSON text

    public static OracleJsonValue fromText(Reader in) {
        try (JsonReader reader = Json.createReader(in)) {
            return fromJakarta(reader.readValue());
        }
    }

    static OracleJsonValue fromJakarta(JsonValue v) {
        switch (v.getValueType()) {
        case OBJECT:
            Obj o = new Obj();
            ((JsonObject) v).forEach((k, x) -> o.put(k, fromJakarta(x)));
            return o;
        case ARRAY:
            Arr a = new Arr();
            ((JsonArray) v).forEach(x -> a.add(fromJakarta(x)));
            return a;
        case STRING:
            return string(((JsonString) v).getString());
        case NUMBER:
            JsonNumber n = (JsonNumber) v;
            if (!n.isIntegral()) {
                return new Scalar(OracleJsonValue.OracleJsonType.DECIMAL, n.bigDecimalValue(), null, false);
            }
            BigDecimal d = n.bigDecimalValue();
            try {
                long l = d.longValueExact();
                return number(l == (int) l ? (Number) (int) l : (Number) l);
            } catch (ArithmeticException e) {
                return number(d);
            }
        case TRUE:
            return TRUE;
        case FALSE:
            return FALSE;
        default:
            return NULL;
        }
    }

    static <T> T wrap(OracleJsonValue v, Class<T> type) {
        // Only JsonValue itself or a supertype passes, so asking for JsonObject throws here;
        // Oracle's wrap hands out JsonObject and JsonArray views.
        if (!type.isAssignableFrom(JsonValue.class)) {
            throw new ClassCastException(type.getName());
        }
        // The result is a separate copy parsed from the JSON text, so later changes on either side
        // are not seen by the other, unlike Oracle's view over the same value.
        try (JsonReader reader = Json.createReader(new StringReader(text(v)))) {
            return type.cast(reader.readValue());
        }
    }

    /** JSON text: binary values as hexadecimal strings, date/times as ISO-8601 strings. */
    public static String text(OracleJsonValue v) {
        StringBuilder sb = new StringBuilder();
        text(v, sb);
        return sb.toString();
    }

    private static void text(OracleJsonValue v, StringBuilder sb) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            sb.append('{');
            String sep = "";
            for (Map.Entry<String, OracleJsonValue> e : ((Obj) v).entrySet()) {
                sb.append(sep);
                quote(e.getKey(), sb);
                sb.append(':');
                text(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
            break;
        case ARRAY:
            sb.append('[');
            for (int i = 0; i < ((Arr) v).size(); i++) {
                sb.append(i > 0 ? "," : "");
                text(((Arr) v).get(i), sb);
            }
            sb.append(']');
            break;
        case DECIMAL:
        case DOUBLE:
        case FLOAT:
        case TRUE:
        case FALSE:
        case NULL:
            sb.append(((Scalar) v).value);
            break;
        default:
            quote(((Scalar) v).getString(), sb);
        }
    }

    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- binary image

    public static byte[] encode(OracleJsonValue v) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            encode(v, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void encode(OracleJsonValue v, DataOutputStream out) throws IOException {
        Scalar s = v instanceof Scalar ? (Scalar) v : null;
        switch (v.getOracleJsonType()) {
        case OBJECT:
            out.writeByte('O');
            out.writeInt(((Obj) v).size());
            for (Map.Entry<String, OracleJsonValue> e : ((Obj) v).entrySet()) {
                writeString(e.getKey(), out);
                encode(e.getValue(), out);
            }
            break;
        case ARRAY:
            out.writeByte('A');
            out.writeInt(((Arr) v).size());
            for (OracleJsonValue x : (Arr) v) {
                encode(x, out);
            }
            break;
        case STRING:
            out.writeByte('S');
            writeString((String) s.value, out);
            break;
        case DECIMAL:
            out.writeByte(s.target == null ? 'n' : "ILN".charAt(s.target.ordinal()));
            writeString(s.value.toString(), out);
            break;
        case DOUBLE:
        case FLOAT:
            out.writeByte('D');
            out.writeDouble(s.doubleValue());
            break;
        case BINARY:
            out.writeByte(s.id ? 'K' : 'B');
            out.writeInt(s.getBytes().length);
            out.write(s.getBytes());
            break;
        case TRUE:
            out.writeByte('T');
            break;
        case FALSE:
            out.writeByte('f');
            break;
        case NULL:
            out.writeByte('z');
            break;
        case TIMESTAMPTZ:
            OffsetDateTime t = (OffsetDateTime) s.value;
            out.writeByte('Z');
            out.writeLong(t.toEpochSecond());
            out.writeInt(t.getNano());
            out.writeInt(t.getOffset().getTotalSeconds());
            break;
        case TIMESTAMP:
        case DATE:
            LocalDateTime l = (LocalDateTime) s.value;
            out.writeByte(s.type == OracleJsonValue.OracleJsonType.DATE ? 'd' : 'P');
            out.writeLong(l.toEpochSecond(ZoneOffset.UTC));
            out.writeInt(l.getNano());
            break;
        default:
            out.writeByte(s.type == OracleJsonValue.OracleJsonType.INTERVALDS ? 'X' : 'Y');
            writeString((String) s.value, out);
        }
    }

    private static void writeString(String s, DataOutputStream out) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    public static OracleJsonValue decode(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!java.util.Arrays.equals(magic, MAGIC)) {
                // A bad image fails with jakarta.json.JsonException here; Oracle's factory throws
                // its own OracleJsonException.
                throw new jakarta.json.JsonException("not a binary JSON image");
            }
            return decode(in);
        } catch (IOException e) {
            throw new jakarta.json.JsonException("bad binary JSON image", e);
        }
    }

    private static OracleJsonValue decode(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
        case 'O':
            Obj o = new Obj();
            for (int n = in.readInt(); n > 0; n--) {
                String k = readString(in);
                o.put(k, decode(in));
            }
            return o;
        case 'A':
            Arr a = new Arr();
            for (int n = in.readInt(); n > 0; n--) {
                a.add(decode(in));
            }
            return a;
        case 'S':
            return string(readString(in));
        case 'I':
            return number(Integer.valueOf(readString(in)));
        case 'L':
            return number(Long.valueOf(readString(in)));
        case 'N':
            return number(new BigDecimal(readString(in)));
        case 'n':
            return new Scalar(OracleJsonValue.OracleJsonType.DECIMAL, new BigDecimal(readString(in)), null, false);
        case 'D':
            return number(in.readDouble());
        case 'B':
        case 'K':
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return binary(b, tag == 'K');
        case 'T':
            return TRUE;
        case 'f':
            return FALSE;
        case 'z':
            return NULL;
        case 'Z':
            long sec = in.readLong();
            int nano = in.readInt();
            return timestamp(OffsetDateTime.ofInstant(Instant.ofEpochSecond(sec, nano),
                    ZoneOffset.ofTotalSeconds(in.readInt())));
        case 'P':
        case 'd':
            LocalDateTime l = LocalDateTime.ofEpochSecond(in.readLong(), in.readInt(), ZoneOffset.UTC);
            return new Scalar(tag == 'd' ? OracleJsonValue.OracleJsonType.DATE : OracleJsonValue.OracleJsonType.TIMESTAMP,
                    l, null, false);
        case 'X':
        case 'Y':
            return new Scalar(tag == 'X' ? OracleJsonValue.OracleJsonType.INTERVALDS
                    : OracleJsonValue.OracleJsonType.INTERVALYM, readString(in), null, false);
        default:
            throw new IOException("bad tag " + tag);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
