package oracle.dbtools.raptor.newscriptrunner.commands.show;

/**
 * Stand-in for the SQL*Plus-style script runner host: marks a SHOW topic whose output starts on its own line.
 */
public interface IShowPrefixNameNewline {
}
