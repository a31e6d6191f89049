package oracle.dbtools.plugin.api.http.annotations;

/**
 * The ways a request may be signed in to reach a resource.
 */
public enum HTTPAuthenticationScheme {
    /** any scheme the server offers */
    ANY,
    /** HTTP Basic */
    BASIC
}
