/*
 * Stand-in for the SQL*Plus-style script runner host: one statement of a script as the commands see it.
 */
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {

    String getSql();

    /** The statement lower-cased and trimmed */
    String getLoweredTrimmedSQL();

    SQLCommand.StmtSubType getStmtSubType();

    void setProperty(String key, Object value);

    Object getProperty(String key);
}
