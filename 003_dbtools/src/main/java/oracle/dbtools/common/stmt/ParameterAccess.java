package oracle.dbtools.common.stmt;

import java.util.Locale;

/**
 * Whether a statement parameter is read, written or both by the statement.
 */
public enum ParameterAccess {
    IN, OUT, INOUT;

    /**
     * @param text {@code IN}, {@code OUT}, {@code INOUT} or {@code IN_OUT},
     *            in any case; null gives {@link #IN}
     */
    public static ParameterAccess value(String text) {
        return text == null ? IN : valueOf(text.trim().toUpperCase(Locale.ROOT).replace("_", ""));
    }
}
