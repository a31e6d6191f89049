/*
 * Stand-in for the SQL*Plus-style script runner host: marks a SHOW topic whose output starts on its own line.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

public interface IShowPrefixNameNewline {
}
