package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A plug-in that protects request paths with privileges.
 */
public interface HasAuthorizationMappings {
    /** @return the constraint the request must meet, or null when no privilege protects its path */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

    AuthorizationMappings mappings();
}
