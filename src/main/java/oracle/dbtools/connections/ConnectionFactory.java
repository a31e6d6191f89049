package oracle.dbtools.connections;

import java.util.Map;

/**
 * Creates the type specific connection object from its stored reference.
 *
 * @param <T> the connection representation type
 */
public interface ConnectionFactory<T> {

    /**
     * Storage uses this class's name as the class name of the reference it passes to createObject.
     */
    Class<T> getConnectionClass();

    String getConnectionType();

    /**
     * @param name the connection name
     * @param ref the stored pairs
     * @param env the storage environment (e.g. {@link Location#ROOT_KEY})
     */
    T createObject(String name, ConnectionReference ref, Map<String, ?> env) throws StorageException;
}
