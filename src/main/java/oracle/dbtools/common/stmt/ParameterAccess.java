package oracle.dbtools.common.stmt;

import java.util.Locale;

import oracle.dbtools.raptor.datatypes.BindingMode;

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
        // Underscores are dropped before lookup, so "in_out" and "InOut" both give INOUT; any
        // other text throws IllegalArgumentException.
        return text == null ? IN : valueOf(text.trim().toUpperCase(Locale.ROOT).replace("_", ""));
    }

    /**
     * @return the access of an argument bound so; a function's result is written
     */
    public static ParameterAccess value(BindingMode mode) {
        // Any mode other than IN and IN_OUT, null included, gives OUT.
        return mode == BindingMode.IN ? IN : mode == BindingMode.IN_OUT ? INOUT : OUT;
    }

    public BindingMode asBindingMode() {
        // The inverse of value(BindingMode).
        return this == IN ? BindingMode.IN : this == INOUT ? BindingMode.IN_OUT : BindingMode.OUT;
    }
}
