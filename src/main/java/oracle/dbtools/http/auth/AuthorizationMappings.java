package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Named privileges and the constraint each puts on requests.
 */
public interface AuthorizationMappings {
    /** @return the constraint of the named privilege, or null when it is not defined here */
    AuthorizationConstraint constraint(String privilege);
}
