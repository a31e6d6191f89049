package oracle.dbtools.common.errors;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads database error codes.
 */
public final class SQLExceptions {
    private static final Pattern ORA = Pattern.compile("ORA-(\\d{5})");

    private SQLExceptions() {
    }

    /**
     * @return the vendor error code of the exception or of the first in its
     *         chain that has one, else the number of the first
     *         {@code ORA-nnnnn} in its message, else 0
     */
    public static int getErrorCode(SQLException e) {
        // Walks the getNextException chain, not getCause.
        for (SQLException next = e; next != null; next = next.getNextException()) {
            if (next.getErrorCode() != 0) {
                return next.getErrorCode();
            }
        }
        // Only the outer exception's message is searched. A null message becomes "null", matches
        // nothing, and gives 0. For example, "ORA-00942: ..." gives 942.
        Matcher ora = ORA.matcher(String.valueOf(e.getMessage()));
        return ora.find() ? Integer.parseInt(ora.group(1)) : 0;
    }
}
