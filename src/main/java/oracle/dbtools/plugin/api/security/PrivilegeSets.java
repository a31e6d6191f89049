/*
 * Builds name-keyed sets of Privilege annotation instances. add puts entries into an
 * insertion-ordered map and replaces an earlier entry of the same name. build takes an immutable
 * copy, so later adds leave sets already built unchanged, and answers lookups through that copy's
 * get.
 */
package oracle.dbtools.plugin.api.security;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Builds {@link PrivilegeSet}s for {@link HasPrivileges} plug-ins.
 */
@Provides
public final class PrivilegeSets {

    public PrivilegeSet.Builder builder() {
        final Map<String, Privilege> privileges = new LinkedHashMap<>();
        return new PrivilegeSet.Builder() {
            @Override
            public PrivilegeSet.Builder add(String name, String[] roles) {
                privileges.put(name, privilege(name, roles));
                return this;
            }

            @Override
            public PrivilegeSet build() {
                // Map.copyOf rejects nulls, so a null name makes build throw NullPointerException.
                final Map<String, Privilege> set = Map.copyOf(privileges);
                return set::get;
            }
        };
    }

    /**
     * @return a {@link Privilege} instance with that name and those roles
     */
    public static Privilege privilege(String name, String[] roles) {
        // The roles array is cloned, so later changes to the caller's array do not reach the
        // privilege.
        return new Annotations().create(Privilege.class).property("name", name).property("roles", roles.clone()).build();
    }
}
