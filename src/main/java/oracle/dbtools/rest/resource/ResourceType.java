package oracle.dbtools.rest.resource;

/**
 * Whether a JSON resource is a collection of items or one item.
 */
public enum ResourceType {
    /**
     * COLLECTION for a list of items, ITEM for a single one.
     */
    COLLECTION, ITEM
}
