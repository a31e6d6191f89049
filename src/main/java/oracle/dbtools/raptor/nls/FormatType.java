package oracle.dbtools.raptor.nls;

/**
 * Which NLS settings format a value: the tool's preferences or the database session's.
 */
public enum FormatType {
    /**
     * PREFERRED reads the tool's settings. SERVER reads the session's, which are loaded on first
     * use.
     */
    PREFERRED, SERVER
}
