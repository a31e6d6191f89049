package oracle.dbtools.plugin.api.security;

/**
 * A way a client is asked to sign in when a constraint is not met (e.g. an HTTP Basic challenge).
 */
public interface AuthenticationChallenge {
}
