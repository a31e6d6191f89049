/*
 * Opens a read-only JDBC connection, or adopts one the caller passes in, and keeps it next to a
 * new DBInfo. Without a caller connection, the constructor uses a fixed thin-driver URL.
 * generateConnection takes the user and password from that URL and packs them into Properties with
 * the timeout and reconnect settings. It then tries DriverManager up to six times and returns the
 * first open connection. The constructor prints any failure and rethrows it as
 * IllegalStateException.
 */
package oracle.analysis.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.schema.analysis.queryanalysis.DBInfo;

/**
 * 
 * Generates connection and contains DBInfo.
 *
 */
public class DBInfoExtractor {
	public Connection conn=null;
	public DBInfo dbInfo;

	/**
	 * A non-null inputConn is used as it is; the read-only flag is only set on connections opened
	 * by generateConnection.
	 */
	public DBInfoExtractor(Connection inputConn)
	{
		String connStr ="jdbc:oracle:thin:system/PASSWORD_PLACEHOLDER@db-host.example:1521:orcl";
		try
		{

			if (inputConn==null)
			{
				conn = generateConnection(connStr);
			}
			else
				conn = inputConn;

			dbInfo = new DBInfo();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: "+ e.getMessage());
			throw new IllegalStateException("Could not open database connection: " + e.getMessage(), e);
		}
	}

	

	public static Connection generateConnection(String jdbcUrl) throws Exception
	{
		String nonSwoopUserName= "";					
		String nonSwoopPassword= "";					

		// user and password are taken from "thin:<user>/<password>@..."
		int at_sign = jdbcUrl.indexOf("@");
		int slash = jdbcUrl.indexOf("/");
		int colon = jdbcUrl.indexOf("thin:") + 5;
		// For "jdbc:oracle:thin:u/p@h:1521:s", colon is 12+5=17, slash 18 and at_sign 20, so the
		// user is "u" and the password is "p"; if the three are not in that order, both stay empty
		// strings.
		if (colon < slash && slash < at_sign) {
			nonSwoopUserName =  jdbcUrl.substring(colon,slash);
			nonSwoopPassword = jdbcUrl.substring(slash + 1, at_sign);
		}

		return (generateConnection(jdbcUrl, nonSwoopUserName, nonSwoopPassword ));
	}
	public static Connection generateConnection (String jdbcUrl, String userName, String password)
			throws Exception
			{
		Connection conn = null;

		// the password part of the URL is masked before logging
		System.out.println("Using: "+String.valueOf(jdbcUrl).replaceAll("/[^/@]*@", "/***@"));

		int i = 0;
		Properties p = generateProperties(userName,password);

		Exception e2 = null;
		// up to six attempts to open a connection
		while ((conn == null || conn.isClosed()) && i++ <=5)
		{
			try
			{

				conn = DriverManager.getConnection(jdbcUrl, p);
				conn.setReadOnly(true);
			}
			catch (SQLException e)
			{
				System.out.println ( e.getMessage() + " : " + e.getSQLState());
				e2 = e;				
			}
			catch (Exception e)
			{
				System.out.println( e.getMessage());
				e2=e;
				// Non-SQL failures clear conn, so the loop condition asks for another attempt.
				conn=null;
			}

		}
		// A connection that exists but is closed counts as a failure, and the last caught
		// exception is thrown instead.
		if (conn != null && !conn.isClosed())
			return(conn);
		throw e2;
			}

	/**************************************************************************
	 * Name:	generateProperties 
	 * 
	 * @return	Properties
	 * Description:  create properties for the connection for timeout and 
	 * 		reconnect policy.
	 **************************************************************************/
	private static Properties generateProperties(String user, String pass)
	{		

		Properties p = new Properties();


        p.setProperty("user", user);
        p.setProperty("password", pass);
        p.setProperty("connectTimeout", "7200");
        p.setProperty("autoReconnect", "true");
        p.setProperty("maxReconnects", "100");
        
		return (p);
	}

}
