package oracle.dbtools.raptor.datatypes;

/**
 * How an argument of a database program is bound: read, written, both, or the function's result.
 */
public enum BindingMode {
    /**
     * RETURN marks a function's result, which has no argument name.
     */
    IN, OUT, IN_OUT, RETURN
}
