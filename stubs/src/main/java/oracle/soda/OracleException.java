/*
 * Stand-in for oracle.soda.OracleException: a failed SODA operation, with an error code (that of the SQL
 * error when one caused it).
 */
package oracle.soda;

import java.sql.SQLException;

public class OracleException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public OracleException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public OracleException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
