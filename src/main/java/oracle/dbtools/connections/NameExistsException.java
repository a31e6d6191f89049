package oracle.dbtools.connections;

/**
 * A connection of that type and name is stored already.
 */
public class NameExistsException extends StorageException {

    private static final long serialVersionUID = 1L;

    public NameExistsException(String name, String type) {
        // Example: name hr and type jdbc give "A jdbc connection named hr exists already".
        super("A " + type + " connection named " + name + " exists already");
    }
}
