package oracle.dbtools.plugin.api.security;

import java.util.Collection;

/**
 * What a request must meet to be served: a signed-in user holding one of the roles (any signed-in user when empty).
 */
public interface AuthorizationConstraint {
    /**
     * Empty means any signed-in user; otherwise one of these roles is enough.
     */
    Collection<String> roles();
}
