/*
 * Stand-in for Oracle's JDBC database error (oracle.jdbc.OracleDatabaseException): an error with the character
 * position in the statement where it was found.
 */
package oracle.jdbc;

/**
 * Carries only a message and a position, unlike Oracle's exception, which also carries the error
 * number and the statement text.
 */
public class OracleDatabaseException extends Exception {

    private final int errorPosition;

    public OracleDatabaseException(String message, int errorPosition) {
        super(message);
        this.errorPosition = errorPosition;
    }

    public int getErrorPosition() {
        return errorPosition;
    }
}
