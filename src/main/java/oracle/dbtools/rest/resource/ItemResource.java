/*
 * Marks a resource that represents a single item and adds modify, which returns an item builder.
 * That builder narrows the setter return types of Resource.Builder, except for resourceBundle, and
 * unlike the collection builder it has no describedBy.
 */
package oracle.dbtools.rest.resource;

/**
 * Identifies interface methods supporting individual resource items. 
 * @see Resource
 */
public interface ItemResource<T> extends Resource<T> {

  public ItemResource.Builder modify();

  public static interface Builder extends Resource.Builder { 
    public ItemResource.Builder parent(String parent);
    public ItemResource.Builder editable(boolean editable);
    public ItemResource.Builder hasMetadata(boolean hasMetadata);
    public ItemResource.Builder ignoreFields(String... ignoreFields);
    public ItemResource.Builder ignoreFields(Iterable<String> ignoreFields);
    public ItemResource.Builder includeKeyFields(boolean includeKeyFields);
    public ItemResource.Builder keyFields(String... keyFields);
    public ItemResource.Builder keyFields(Iterable<String> keyFields);
    public ItemResource.Builder mapItemToRootObject(boolean mapItemToRootObject);
  }

}
