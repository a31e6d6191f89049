package oracle.dbtools.connections;

/**
 * A connection could not be stored or read.
 */
public class StorageException extends Exception {

    /**
     * Fixed serial version; changing it stops older serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
