package oracle.dbtools.raptor.newscriptrunner;

/**
 * Stand-in for the SQL*Plus-style script runner host: a command that gives its own help text.
 */
public interface IHelp {

    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
