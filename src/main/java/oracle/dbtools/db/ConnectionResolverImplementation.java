/*
 * Defines the calls ConnectionResolver forwards to, so one implementation can be swapped in for
 * the whole program. The two type checks default to comparing getConnectionTypeImpl with the
 * ORACLE_TYPE and TIMES_TEN_TYPE constants, so an implementation need only report a type string.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Properties;

public interface ConnectionResolverImplementation {
    
    public default Connection getConnectionImpl(String name) throws Exception {
        // Defaults reconnect to true for callers that name only the connection.
        return getConnectionImpl(name, true);
    }
    
    public Connection getConnectionImpl(String name, boolean reconnect) throws Exception;
    
    public String getConnectionNameImpl(Connection conn);
    
    public String[] getConnNamesImpl();
    
    public Properties getConnectionInfoImpl(String name);
    
    public default boolean isOracleImpl(Connection conn) {
       return ConnectionResolver.ORACLE_TYPE.equals(getConnectionTypeImpl(conn));
    }
    
    public default boolean isTimesTenImpl(Connection conn) {
        return ConnectionResolver.TIMES_TEN_TYPE.equals(getConnectionTypeImpl(conn));
    }
    
    public String getConnectionTypeImpl(Connection conn);
    
    public String getQualifiedName(String name);
    
    public Connection getUniqueConnectionImpl(String connName) throws Exception;
}
