package oracle.dbtools.connections;

/**
 * A connection that can be stored as a {@link ConnectionReference}.
 */
public interface ConnectionReferenceable {

    /**
     * When this returns null, Storage stores an empty map for the connection.
     */
    ConnectionReference getReference() throws StorageException;
}
