package oracle.dbtools.rest.resource;

import javax.servlet.http.HttpServletRequest;

/**
 * Function interface to identify when a resource is to be treated as a built-in resource.
 *
 */
public interface BuiltInResources {

  /**
   * Returns {@code true} if the requested resource identified through the provided {@link HttpServletRequest}
   * corresponds to a built-in resource, e.g., a stylesheet.
   * 
   * @param request an {@link HttpServletRequest} for the resource of interest
   */
  public boolean isBuiltInResource(HttpServletRequest request);
}
