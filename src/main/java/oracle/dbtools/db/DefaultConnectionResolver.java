/*
 * Resolves nothing by name and treats every connection as Oracle: lookups, names and info return
 * null, getQualifiedName echoes its input, and the type checks give fixed answers.
 * ConnectionResolver uses it until another resolver is installed.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Properties;

public class DefaultConnectionResolver implements ConnectionResolverImplementation {

    @Override
    public String[] getConnNamesImpl() {
        return null;
    }

    @Override
    public Connection getConnectionImpl(String name, boolean reconnect) throws Exception {
        return null;
    }

    @Override
    public Properties getConnectionInfoImpl(String name) {
        return null;
    }

    @Override
    public String getConnectionNameImpl(Connection conn) {
        return null;
    }

    @Override
    public boolean isOracleImpl(Connection conn) {
        // Fixed answer, consistent with getConnectionTypeImpl, and it holds even for a null
        // connection because the connection is never read.
        return true;
    }

    @Override
    public boolean isTimesTenImpl(Connection conn) {
        return false;
    }

    @Override
    public String getConnectionTypeImpl(Connection conn) {
        return ConnectionResolver.ORACLE_TYPE;
    }

    @Override
    public String getQualifiedName(String name) {
        return name;
    }

    @Override
    public Connection getUniqueConnectionImpl(String connName) throws Exception {
        return null;
    }

}
