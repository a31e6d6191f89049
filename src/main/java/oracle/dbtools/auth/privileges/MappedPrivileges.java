package oracle.dbtools.auth.privileges;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jakarta.inject.Inject;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The privileges that {@link HasAuthorizationMappings} plug-ins define (e.g. in the privilege documents of REST
 * modules), offered by name like the other privileges, and the paths they protect.
 */
@Provides
public class MappedPrivileges implements HasPrivileges {
    private final List<HasAuthorizationMappings> mappings = new ArrayList<>();

    @Inject
    MappedPrivileges(Iterable<HasAuthorizationMappings> mappings) {
        // Read once, so both lookups go through the plug-ins in the injected order.
        mappings.forEach(this.mappings::add);
    }

    /** @return the constraint of the first privilege that protects the request's path, or null */
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        // The first mapping with a constraint wins; later ones that would also match are never
        // asked.
        for (HasAuthorizationMappings mapping : mappings) {
            AuthorizationConstraint constraint = mapping.authorizationConstraint(request);
            if (constraint != null) {
                return constraint;
            }
        }
        return null;
    }

    @Override
    public Privilege privilege(String name) {
        for (HasAuthorizationMappings mapping : mappings) {
            AuthorizationConstraint constraint = mapping.mappings().constraint(name);
            if (constraint != null) {
                // Built from the roles of the first mapping that has a constraint of that name.
                return PrivilegeSets.privilege(name, constraint.roles().toArray(new String[0]));
            }
        }
        // No mapping defines the name.
        return null;
    }
}
