/*
 * Implements SHOW TTITLE: it writes the stored top-title command text from the context, or a fixed
 * OFF message when none is set. It needs no database and is included in SHOW ALL. It declines by
 * returning false only when a current connection exists that is not an Oracle JDBC connection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleConnection;

/**
 * SQL*Plus SHOW TTITLE for SQLDev
 * 
 * Shows ttitle used
 */
public class ShowTtitle implements IShowCommand {
    /**
     * Every abbreviation from tti up to the full ttitle is accepted.
     */
    private final static String[]  SHOWTTITLE= {"tti","ttit","ttitl","ttitle"};

    public ShowTtitle() {
    }
/**
 * @return aliases
 */
    @Override
    public String[] getShowAliases() {
        return SHOWTTITLE;
    }
/**
 * @return false
 */
    @Override
    public boolean needsDatabase() {
        return false;
    }
    /**
     * @return true
     */
    @Override
    public boolean inShowAll() {
        return true;
    }

    private boolean doShowTtitle(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        if (ctx.getTTitle() == null) {
            ctx.write("ttitle OFF and is the first few characters of the next SELECT statement\n");
        } else {
            ctx.write(ctx.getTTitle().getCommand() + "\n");
        }
        return true;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // A null current connection still proceeds, so the title can be shown without connecting.
        if(ctx.getCurrentConnection()!=null && !(ctx.getCurrentConnection() instanceof OracleConnection)){
            return false;    
        }
        return doShowTtitle(conn, ctx, cmd);
    }
}
