package oracle.dbtools.installer.conn;

/**
 * Helpers for the database users the installer connects as.
 */
public final class UserConnect {

    private UserConnect() {
    }

    /**
     * Normalises a user name as the database does: trimmed, and upper case unless it is quoted.
     *
     * @return the user name, or null if none
     */
    public static String checkUsername(String username) {
        if (username == null) {
            return null;
        }
        final String name = username.trim();
        // The length check keeps a lone quote from counting as quoted. For example, " scott "
        // gives SCOTT, "\"Scott\"" stays as is, and a blank name gives "".
        return name.startsWith("\"") && name.endsWith("\"") && name.length() > 1 ? name : name.toUpperCase();
    }
}
