package oracle.dbtools.raptor.utils;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HexFormat;

/** Column values as display text. */
public class DataTypesUtil {
    /** @return the text of a value: "null" for null, the content of a LOB (BLOB and RAW as hex), numbers without exponent, else its text */
    public static String stringValueChecked(Object value, Connection conn) {
        try {
            if (value == null)
                return "null";
            // A LOB is read whole, from position 1, its first character; the length is cast to
            // int.
            if (value instanceof Clob)
                return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
            // A BLOB's bytes fall through to the byte[] branch below and print as upper-case hex,
            // e.g. bytes 0x0A 0xFF give "0AFF".
            if (value instanceof Blob)
                value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
            if (value instanceof java.math.BigDecimal)
                return ((java.math.BigDecimal) value).toPlainString();
            if (value instanceof byte[])
                return HexFormat.of().withUpperCase().formatHex((byte[]) value);
            return value.toString();
        } catch (SQLException e) {
            return e.getMessage();
        }
    }
}
