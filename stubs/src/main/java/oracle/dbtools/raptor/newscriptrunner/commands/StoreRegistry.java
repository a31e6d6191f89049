/*
 * Stand-in for the SQL*Plus-style script runner host: the text STORE SET writes for a setting.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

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
