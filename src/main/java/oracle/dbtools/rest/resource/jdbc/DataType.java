/*
 * Maps a Java value to the kind of JSON value an item can hold, checking the types in a fixed
 * order where the first match wins.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;

/**
 * The kinds of column value a JSON item can hold.
 */
public enum DataType {
    NULL, TEXT, NUMBER, BOOLEAN, TIMESTAMP, ROWID, READER, RESULT_SET, UNSUPPORTED;

    /**
     * A String or StringBuilder gives TEXT and a BigDecimal gives NUMBER, but a java.sql.Date is
     * not a Timestamp and gives UNSUPPORTED.
     */
    public static DataType datatype(Object value) {
        if (value == null) {
            return NULL;
        } else if (value instanceof CharSequence) {
            return TEXT;
        } else if (value instanceof Number) {
            return NUMBER;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Timestamp) {
            return TIMESTAMP;
        } else if (value instanceof RowId) {
            return ROWID;
        } else if (value instanceof Reader) {
            return READER;
        } else if (value instanceof ResultSet) {
            return RESULT_SET;
        }
        return UNSUPPORTED;
    }
}
