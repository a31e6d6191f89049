/*
 * Marks a resource that represents a collection and adds modify, which returns a collection
 * builder. That builder overrides the setters of Resource.Builder to return
 * CollectionResource.Builder, so chains keep the narrower type. resourceBundle is not overridden,
 * so chaining after it falls back to Resource.Builder.
 */
package oracle.dbtools.rest.resource;

/**
 * Identifies interface methods supporting resource collections. 
 * @see Resource
 */
public interface CollectionResource<T> extends Resource<T> {

  public CollectionResource.Builder modify();

  public static interface Builder extends Resource.Builder { 
    public CollectionResource.Builder parent(String parent);
    /**
     * describedBy exists only on the collection builder; neither the item builder nor the base
     * builder declares it.
     */
    public CollectionResource.Builder describedBy(String describedBy);
    public CollectionResource.Builder editable(boolean editable);
    public CollectionResource.Builder hasMetadata(boolean hasMetadata);
    public CollectionResource.Builder ignoreFields(String... ignoreFields);
    public CollectionResource.Builder ignoreFields(Iterable<String> ignoreFields);
    public CollectionResource.Builder includeKeyFields(boolean includeKeyFields);
    public CollectionResource.Builder keyFields(String... keyFields);
    public CollectionResource.Builder keyFields(Iterable<String> keyFields);
    public CollectionResource.Builder mapItemToRootObject(boolean mapItemToRootObject);
  }

}
