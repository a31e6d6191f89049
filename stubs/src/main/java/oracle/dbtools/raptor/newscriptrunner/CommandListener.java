/*
 * Stand-in for the SQL*Plus-style script runner host: a command plugged into the runner. Around each statement
 * the runner calls beginEvent, then handleEvent until one listener handles it, then
 * endEvent.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.Locale;

public abstract class CommandListener {

    /**
     * @return true when the statement was handled
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * @return true when the statement's first word is one of the aliases (case ignored)
     */
    public boolean startsWithAlias(String sql, String[] aliases) {
        String first = sql.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(first)) {
                return true;
            }
        }
        return false;
    }
}
