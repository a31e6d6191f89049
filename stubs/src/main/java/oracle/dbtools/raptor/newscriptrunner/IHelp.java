/*
 * Stand-in for the SQL*Plus-style script runner host: a command that gives its own help text.
 */
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp {

    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
