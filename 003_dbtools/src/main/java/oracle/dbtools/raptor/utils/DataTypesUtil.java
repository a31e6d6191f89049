package oracle.dbtools.raptor.utils;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/** Column values as display text. */
public class DataTypesUtil {
    /** @return the text of a value: "null" for null, the content of a LOB (BLOB and RAW as hex), numbers without exponent, else its text */
    public static String stringValueChecked(Object value, Connection conn) {
        try {
            if (value == null)
                return "null";
            if (value instanceof Clob) {
                StringBuilder ret = new StringBuilder();
                try (Reader r = ((Clob) value).getCharacterStream()) {
                    char[] buf = new char[4096];
                    for (int n; (n = r.read(buf)) > 0;)
                        ret.append(buf, 0, n);
                }
                return ret.toString();
            }
            if (value instanceof Blob) {
                Blob b = (Blob) value;
                StringBuilder ret = new StringBuilder();
                for (byte x : b.getBytes(1, (int) b.length()))
                    ret.append(String.format("%02X", x));
                return ret.toString();
            }
            if (value instanceof java.math.BigDecimal)
                return ((java.math.BigDecimal) value).toPlainString();
            if (value instanceof byte[]) {
                StringBuilder ret = new StringBuilder();
                for (byte x : (byte[]) value)
                    ret.append(String.format("%02X", x));
                return ret.toString();
            }
            return value.toString();
        } catch (SQLException | java.io.IOException e) {
            return e.getMessage();
        }
    }
}
