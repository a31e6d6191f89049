/*
 * Declares a resource that writes a representation of an item into an HTTP response. Its nested
 * Builder holds fluent setters that the item and collection subinterfaces override with narrower
 * return types.
 */
package oracle.dbtools.rest.resource;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Identifies parameter types suitable for producing a Representational State Transfer (REST) web resource.
 */
public interface Resource<T> {

  /**
   * Receives the request, the response to write to and the item to render. Any IOException raised
   * while writing is passed on to the caller.
   */
  public void generate(HttpServletRequest request, HttpServletResponse response, T item) throws IOException;
  
  /**
   * Every setter returns a Builder so calls can be chained, and both ignoreFields and keyFields
   * accept either varargs or an Iterable.
   */
  public static interface Builder {
    public Builder parent(String parent);
    public Builder editable(boolean editable);
    public Builder hasMetadata(boolean hasMetadata);
    public Builder ignoreFields(String...ignoreFields);
    public Builder ignoreFields(Iterable<String> ignoreFields);
    public Builder includeKeyFields(boolean includeKeyFields);
    public Builder keyFields(String...keyFields);
    public Builder keyFields(Iterable<String> keyFields);
    public Builder resourceBundle(String resourceBundle);
    public Builder mapItemToRootObject(boolean mapItemToRootObject);
  }
}
