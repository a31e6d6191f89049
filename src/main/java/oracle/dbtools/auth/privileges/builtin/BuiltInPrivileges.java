package oracle.dbtools.auth.privileges.builtin;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The privileges named by {@code @RequiresPrivilege} that no plug-in defines: {@code ResourceModules}, held by the
 * "SQL Developer" role that signed-in database users have, and {@code Authenticated}, held by any signed-in user.
 */
@Provides
public class BuiltInPrivileges implements HasPrivileges {
    /**
     * Built-in privileges go by full name, e.g.
     * oracle.dbtools.auth.privileges.builtin.Authenticated.
     */
    static final String PREFIX = "oracle.dbtools.auth.privileges.builtin.";
    public static final String SQL_DEVELOPER = "SQL Developer";

    private final PrivilegeSet privileges;

    @Inject
    BuiltInPrivileges(PrivilegeSets privilegeSets) {
        // Built once; with no roles, Authenticated needs only a signed-in user.
        this.privileges = privilegeSets.builder()
                .add(PREFIX + "ResourceModules", new String[] { SQL_DEVELOPER })
                .add(PREFIX + "Authenticated", new String[0])
                .build();
    }

    @Override
    public Privilege privilege(String name) {
        return privileges.privilege(name);
    }
}
