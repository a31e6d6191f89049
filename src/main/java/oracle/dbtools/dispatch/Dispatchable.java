package oracle.dbtools.dispatch;

/**
 * A target that can say how well it matches a request.
 */
public interface Dispatchable<T> {
    /**
     * Scores from several targets are compared with compareTo, and the lowest in that order is the
     * best target.
     */
    DispatchScore canDispatch(T request);
}
