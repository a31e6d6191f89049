package oracle.dbtools.http.auth;

import java.util.Collection;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Makes {@link AuthorizationConstraint}s.
 */
@Provides
public class AuthorizationConstraints {

    /** @return the constraint met by a signed-in user holding one of the roles (any signed-in user when none) */
    public AuthorizationConstraint roles(Iterable<String> roles) {
        List<String> held = new java.util.ArrayList<>();
        roles.forEach(held::add);
        // An immutable copy, so later changes to the caller's roles do not change the constraint;
        // a null role throws here.
        Collection<String> copy = List.copyOf(held);
        return () -> copy;
    }
}
