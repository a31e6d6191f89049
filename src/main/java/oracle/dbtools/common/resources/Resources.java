package oracle.dbtools.common.resources;

/**
 * Finds {@link Resource}s by path.
 */
public interface Resources {
    /**
     * @param path the path of the resource, '/' separated
     * @return the resource, or null when there is none at that path
     */
    Resource get(String path);
}
