package oracle.dbtools.common.aliasing;

/**
 * Something with a database name that is shown under an alias, such as a
 * column shown as a JSON property.
 */
public interface Aliasable {
    /**
     * @return the database name
     */
    String name();

    /**
     * @return the alias chosen for it, or null to derive one from the name
     */
    String aliasing();
}
