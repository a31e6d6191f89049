package oracle.dbtools.jdbc;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host names of a data source's connect descriptors.
 */
@FunctionalInterface
public interface HostnameResolver {

    /**
     * Returns every address for the host, or throws UnknownHostException.
     */
    InetAddress[] getAllByName(String host) throws UnknownHostException;
}
