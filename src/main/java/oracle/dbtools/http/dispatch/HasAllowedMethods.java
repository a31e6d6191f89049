package oracle.dbtools.http.dispatch;

/**
 * A dispatch score of a path that matched although the request's method is not answered there.
 */
public interface HasAllowedMethods {
    /** @return the methods answered at the path */
    Iterable<String> allowedMethods();
}
