package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * Stand-in for the SQL*Plus-style script runner host: the text STORE SET writes for a setting.
 */
public final class StoreRegistry {

    private StoreRegistry() {
    }

    /**
     * @return {@code set <name> <value>}
     */
    public static String getCommand(String name, String value) {
        return "set " + name + " " + value;
    }
}
