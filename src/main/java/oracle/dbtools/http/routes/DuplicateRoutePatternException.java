package oracle.dbtools.http.routes;

/**
 * Two path templates of one set of dispatch metadata have the same route pattern.
 */
public class DuplicateRoutePatternException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * RoutePattern is not Serializable, hence transient. After deserialization, duplicate()
     * returns null.
     */
    private final transient RoutePattern duplicate;

    public DuplicateRoutePatternException(RoutePattern duplicate) {
        super("duplicate route pattern: " + duplicate);
        this.duplicate = duplicate;
    }

    public RoutePattern duplicate() {
        return duplicate;
    }
}
