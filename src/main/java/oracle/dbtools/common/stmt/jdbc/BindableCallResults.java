package oracle.dbtools.common.stmt.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The outcome of a {@link BindableCall}: its OUT parameters and the rows it
 * changed.
 */
public class BindableCallResults {
    private final BindableCall call;
    private final CallableStatement cs;
    private final int[] rowsAffected;

    BindableCallResults(BindableCall call, CallableStatement cs, int[] rowsAffected) {
        this.call = call;
        this.cs = cs;
        this.rowsAffected = rowsAffected;
    }

    public BindableCall call() {
        return call;
    }

    /**
     * @return the value of the OUT parameter of the name (its first
     *         occurrence), as the type, or null when the call has no such
     *         parameter
     * @throws IllegalStateException with the SQLException as its cause when
     *             the value cannot be read
     */
    public <T> T get(String name, Class<T> type) {
        // Names match in any case; only the first '?' of a repeated name is read.
        int index = call.statement().binds().indexOf(name.toUpperCase(Locale.ROOT));
        if (index < 0) {
            return null;
        }
        try {
            Object value = cs.getObject(index + 1);
            // A value already of the type is cast; otherwise the driver converts it through
            // getObject(int, Class).
            if (value == null || type.isInstance(value)) {
                return type.cast(value);
            }
            return cs.getObject(index + 1, type);
        } catch (SQLException e) {
            // Wrapped unchecked so callers need not handle SQLException; the message and cause are
            // kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int[] rowsAffected() {
        return rowsAffected;
    }
}
