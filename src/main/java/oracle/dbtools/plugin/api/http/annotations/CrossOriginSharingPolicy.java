package oracle.dbtools.plugin.api.http.annotations;

/**
 * Which origins may read a resource from a browser (CORS).
 */
public enum CrossOriginSharingPolicy {
    /** only the listed origins */
    ALLOWED_ORIGINS,
    /** any origin */
    ANY_ORIGIN
}
