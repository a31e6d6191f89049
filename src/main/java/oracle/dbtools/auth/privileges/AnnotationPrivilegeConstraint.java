package oracle.dbtools.auth.privileges;

import java.util.Collection;
import java.util.List;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The constraint of a privilege: a signed-in user holding one of its roles.
 */
public class AnnotationPrivilegeConstraint implements AuthorizationConstraint {
    private final Privilege privilege;

    /**
     * @param challenges the ways the client is asked to sign in (the front servlet asks for HTTP Basic)
     */
    public AnnotationPrivilegeConstraint(Privilege privilege, AuthenticationChallenge[] challenges) {
        this.privilege = privilege;
    }

    @Override
    public Collection<String> roles() {
        // An unmodifiable list; List.of throws NullPointerException on a null role.
        return List.of(privilege.roles());
    }

    @Override
    public String toString() {
        // The name followed by the roles, e.g. X [A, B].
        return privilege.name() + " " + roles();
    }
}
