/*
 * Stand-in for the SQL*Plus-style script runner host: a setting that STORE SET writes out as a command.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface IStoreCommand {

    String getStoreCommand(ScriptRunnerContext ctx);
}
