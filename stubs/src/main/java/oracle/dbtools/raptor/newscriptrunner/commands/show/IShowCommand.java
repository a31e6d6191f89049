/*
 * Stand-in for the SQL*Plus-style script runner host: one SHOW topic, picked by its aliases.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface IShowCommand {

    String[] getShowAliases();

    /**
     * @return true when it showed something
     */
    boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    boolean needsDatabase();

    /** Part of SHOW ALL */
    boolean inShowAll();
}
