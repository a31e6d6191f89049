package oracle.dbtools.xml.actions;

/**
 * Common view of items and folders so that ActionFile can index both by type. The type may be null
 * or blank.
 */
public interface TypedElement {
    /**
     * @return the Type of the Element
     */
    public String getType();
}
