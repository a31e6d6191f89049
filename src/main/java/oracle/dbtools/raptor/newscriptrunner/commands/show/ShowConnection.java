/*
 * Implements SHOW CONNECTION. handleShow takes the request only when the context's current
 * connection is an Oracle JDBC connection or reports a fixed REST driver name. doShowConnection
 * then locks the passed connection, reads its metadata and several context values, and writes
 * labelled sections through the context. The lock is released in a finally block. A SQLException
 * while gathering data produces a short failure message instead of the report.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.jdbc.OracleConnection;

/**
 * SQL*Plus SHOW CONNECTION for SQLDev
 * 
 * Shows connection details when in an Oracle or REST connection
 */
@Restricted(level = Restricted.Level.R4)
public class ShowConnection implements IShowCommand,IShowPrefixNameNewline {
    /**
     * The single alias under which this command is matched; the same array is returned on every
     * call.
     */
    private final static String[] SHOWCONNECTION = { "connection" };


    public ShowConnection() {
    }
/**
 * @return aliases
 */
    @Override
    public String[] getShowAliases() {
        return SHOWCONNECTION;
    }
/**
 * @return true
 */
    @Override
    public boolean needsDatabase() {
        return true;
    }
    /**
     * @return false
     */
    @Override
    public boolean inShowAll() {
        return false;
    }    

    /**
     * Writes CONNECTION (user@url followed by the privilege), an optional CONNECTION_IDENTIFIER,
     * an optional CONNECTION_DB_VERSION, and then NOLOG and PRELIMAUTH as true or false. It
     * returns true in every case, including when conn is null or the lock is not obtained, when
     * only an empty string is written.
     */
    public boolean doShowConnection(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		StringBuilder sb = new StringBuilder();
		try {
			if (conn != null && LockManager.lock(conn)) {
				try {
					DatabaseMetaData dbmd = conn.getMetaData();
					String url = dbmd.getURL();
					String user = dbmd.getUserName();
					String role = ctx.getPrivilege(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString());
					String conid = ctx.getConnectionID(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString());
					String version = dbmd.getDatabaseProductVersion();
                    ctx.write("CONNECTION:\n " + user + "@" + url + " " + role + "\n");
                    if (conid!=null && !conid.equals("")){
                        ctx.write("CONNECTION_IDENTIFIER:\n " + conid + "\n");
                    }
					// The version is shown only when it is non-empty and the prelim-auth property
					// is absent or not TRUE. A multi-line version is indented by turning each
					// newline into a newline plus a space.
					if (version!=null && !version.equals("") && (ctx.getProperty("script.runner.PRELIM_AUTH") == null || !Boolean.valueOf(ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE)))) {
					    ctx.write("CONNECTION_DB_VERSION:\n " + version.replace("\n", "\n ") + "\n");
					}
					// Any value other than Boolean.TRUE, including a missing property, is reported
					// as false; PRELIMAUTH below uses the same rule.
					Boolean nologBool = (Boolean) ctx.getProperty("script.runner.sqlplus.nolog");
		            String nologReport = "false";
		            if (nologBool != null && nologBool.equals(Boolean.TRUE)) {
		                nologReport = "true";
		            }
		            ctx.write("NOLOG:\n " + nologReport);
		            Boolean prelimAuth = (Boolean) ctx.getProperty("script.runner.PRELIM_AUTH");
                    String prelimAuthReport = "false";
                    if (prelimAuth != null && prelimAuth.equals(Boolean.TRUE)) {
                        prelimAuthReport = "true";
                    }
                    ctx.write("\nPRELIMAUTH:\n " + prelimAuthReport + "\n");
					
				} finally {
					LockManager.unlock(conn);
					
				}
			}
		} catch (SQLException e) {
			sb.append("\nUnable to gather information\n");
		}
		ctx.write(sb.toString());
		return true;

	}

    private boolean isOracleConnection(Connection conn){
        return conn instanceof OracleConnection;
    }

    /**
     * Returns false when the metadata is null or reading it throws, so errors count as not being a
     * REST connection.
     */
    private boolean isRestConnection(Connection conn){
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            if(metaData== null){
                return false;
            }
            String driverName = metaData.getDriverName();
            return "Oracle REST JDBC driver".equals(driverName); 
        } catch (SQLException e) {
           return false;
        }
    }

@Override
public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The type check uses the context's current connection, while the report itself is built from
    // the conn argument.
    Connection currConn = ctx.getCurrentConnection();
    if(isOracleConnection(currConn) || isRestConnection(currConn)) {
        return doShowConnection(conn, ctx, cmd);
    } else {
        return false;
    }
}
}
