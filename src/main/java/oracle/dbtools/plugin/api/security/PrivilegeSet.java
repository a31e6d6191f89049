package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * A set of privileges looked up by name.
 */
public interface PrivilegeSet {
    /**
     * Null when no privilege of that name is in the set.
     */
    Privilege privilege(String name);

    interface Builder {
        Builder add(String name, String[] roles);

        PrivilegeSet build();
    }
}
