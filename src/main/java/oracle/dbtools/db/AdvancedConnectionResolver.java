/*
 * Resolves connections given as quoted JDBC or HTTP URLs and reports their database type, and
 * passes every other name to DefaultConnectionResolver. getConnectionImpl sends a quoted name
 * through strip and then getConnectionFromURL, which keeps one ConnectionDetails per distinct URL
 * in _loadedConnections. getConnectionTypeImpl later finds a connection in that same list by
 * identity and maps its type string through typeMap, so only connections obtained through the
 * quoted path get a type other than Generic.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdvancedConnectionResolver extends DefaultConnectionResolver {
    
    /**
     * Keys must equal the string returned by ConnectionDetails.getType() exactly, which is why the
     * orest prefix appears both with and without a trailing colon; an unknown type maps to null
     * and ends up Generic.
     */
    private static Map<String, String> typeMap = new HashMap<>();
    static {
        typeMap.put("jdbc:oracle:thin:", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("jdbc:oracle:oci:", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("jdbc:oracle:oci8:", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("jdbc:oracle:orest:", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("jdbc:oracle:orest", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("http:", ConnectionResolver.ORACLE_TYPE);
        typeMap.put("https:", ConnectionResolver.ORACLE_TYPE);
    }

    /**
     * Grows by one entry per distinct URL and is never pruned in this class; getConnections
     * exposes the live list, not a copy.
     */
    private ArrayList<ConnectionDetails> _loadedConnections = new ArrayList<>();
    
    protected ArrayList<ConnectionDetails> getConnections() {
        return _loadedConnections;
    }

    @Override
    public String getConnectionTypeImpl(Connection conn) {
        String connType = null;
        // Matches by reference, so an equal but different Connection object is not found; the
        // first match decides, and a match with a null type still stops the search and yields
        // Generic.
        for(ConnectionDetails connDetails : _loadedConnections) {
            if(connDetails.getConn() != conn) {
                continue;
            }
            String detailsType = connDetails.getType();
            if(detailsType != null) {
                connType = typeMap.get(detailsType);
            }
            break;
        }
        return connType != null ? connType : ConnectionResolver.GENERIC_TYPE;
    }

    @Override
    public Connection getConnectionImpl(String name, boolean force) throws Exception {
        // Only a name starting with a double quote counts as a URL, and the force flag is not used
        // on that path; unquoted names reach the superclass, whose default returns null.
        if(name.startsWith("\"")) {
            return getConnectionFromURL(strip(name, '\"'));
        } else {
            return super.getConnectionImpl(name, force);
        }
    }
    
    private String strip(String connStr, char stripChar) {
        connStr = connStr.trim();
        // Strips a pair only: a value such as "abc keeps its single leading quote and is returned
        // unchanged after trimming.
        if(connStr.charAt(0) == stripChar && connStr.charAt(connStr.length()-1) == stripChar) {
            return connStr.substring(1, connStr.length()-1);
        }
        return connStr;
    }

    // Reuses a loaded connection with the same URL, otherwise registers a new one
    private Connection getConnectionFromURL(String url) {
        Connection conn = null;
        // Built before the search on every call, so each lookup constructs a ConnectionDetails
        // even when an existing entry is reused.
        ConnectionDetails currentConnDetails = new ConnectionDetails(url);
        for(ConnectionDetails connectionDetails : _loadedConnections) {
            if(currentConnDetails.getUrl().equals(connectionDetails.getUrl())) {
                conn = connectionDetails.getConn();
                break;
            }
        }
        // An existing entry whose getConn() is null counts as no match, so a second entry with the
        // same URL gets added.
        if(conn == null) {
            _loadedConnections.add(currentConnDetails);
            conn = currentConnDetails.getConn();
        }
        return conn;
    }
}
