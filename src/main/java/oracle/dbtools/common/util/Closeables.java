package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Closing without fuss.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * @return a stream that reads {@code in} but does not close it, for
     *         example one entry of a zip stream
     */
    public static InputStream ignoreClose(InputStream in) {
        // Reads pass through; close does nothing, so the wrapped stream stays open for whoever
        // owns it.
        return new FilterInputStream(in) {
            @Override
            public void close() {
            }
        };
    }

    /**
     * Closes the resource, if any, ignoring a failure to close.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                // Any Exception from close is swallowed; Errors still propagate.
                closeable.close();
            } catch (Exception e) {
                // closing failed: nothing left to do
            }
        }
    }

    /**
     * Frees the CLOB, if any, ignoring a failure to free it.
     */
    public static void close(Clob clob) {
        // A Clob is not AutoCloseable, so this overload frees it instead.
        if (clob != null) {
            try {
                clob.free();
            } catch (SQLException e) {
                // freeing failed: nothing left to do
            }
        }
    }
}
