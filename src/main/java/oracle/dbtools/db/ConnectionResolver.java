/*
 * Gives static access to one shared ConnectionResolverImplementation, so callers never hold the
 * resolver themselves. Each static method forwards to Holder.sInstance, which starts as a
 * DefaultConnectionResolver and is replaced by setConnectionResolver, called from
 * ConnectionSupport.install. getDisplayName is the one method that works alone, deriving a short
 * label from an encoded connection name.
 */
package oracle.dbtools.db;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Properties;

import oracle.dbtools.util.Logger;

public abstract class ConnectionResolver {
    
    public static final String ORACLE_TYPE = "Oracle";
    public static final String TIMES_TEN_TYPE = "TimesTen";
    public static final String GENERIC_TYPE = "Generic";
    
    private static class Holder {
        /**
         * The JVM creates the default only when Holder is first touched, either by a lookup or by
         * setConnectionResolver.
         */
        private static ConnectionResolverImplementation sInstance = new DefaultConnectionResolver();
    }
    
    static void setConnectionResolver(ConnectionResolverImplementation impl) {
        Holder.sInstance = impl;
    }
    
    public static Connection getConnection(String name) throws Exception {
        // Goes through the interface default, which asks for a reconnect, the same as calling the
        // two-argument form with true.
        return Holder.sInstance.getConnectionImpl(name);
    }
    
    public static Connection getConnection(String name, boolean reconnect) throws Exception {
        return Holder.sInstance.getConnectionImpl(name, reconnect);
    }
    
    public static String getConnectionName(Connection conn) {
        return Holder.sInstance.getConnectionNameImpl(conn);
    }
    
    public static String getDisplayName(String name) {
    	
    	String dName = name; 
    	
    	try {
	    	// Example: my%20db%23HR decodes to "my db#HR" and yields HR; with no '#' the original,
	    	// still encoded name is returned rather than the decoded one.
	    	String decode = URLDecoder.decode(name, "utf-8");
	    	final char sep='#';
	    	int idx = decode.indexOf(sep );
	    	if( idx!=-1)
	        	dName = decode.substring( idx+1);
    	} catch (Exception e) {
	    	// A malformed percent sequence makes URLDecoder throw; it is logged and the undecoded
	    	// name is returned, so callers always get a value.
	    	Logger.severe(ConnectionResolver.class, e);
	    }
    	
    	return dName;
    }
    
    public static String[] getConnectionNames() {
        return Holder.sInstance.getConnNamesImpl();
    }
    
    public static Properties getConnectionInfo(String name) {
        return Holder.sInstance.getConnectionInfoImpl(name);
    }
    
    public static boolean isOracle(Connection conn) {
        return Holder.sInstance.isOracleImpl(conn);
    }
    
    public static boolean isTimesTen(Connection conn) {
        return Holder.sInstance.isTimesTenImpl(conn);
    }
    
    public static String getConnectionType(Connection conn) {
        return Holder.sInstance.getConnectionTypeImpl(conn);
    }
    
    public static String getQualifiedConnectionName(String name) {
        return Holder.sInstance.getQualifiedName(name);
    }
    
    public static Connection getUniqueConnection(String connName) throws Exception {
        return Holder.sInstance.getUniqueConnectionImpl(connName);
    }
}
