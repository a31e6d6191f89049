package oracle.dbtools.plugin.api.security;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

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
                final Map<String, Privilege> set = Map.copyOf(privileges);
                return set::get;
            }
        };
    }

    /**
     * @return a {@link Privilege} instance with that name and those roles
     */
    public static Privilege privilege(final String name, final String[] roles) {
        final String[] held = roles.clone();
        return new Privilege() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return Privilege.class;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public String[] roles() {
                return held.clone();
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Privilege && name.equals(((Privilege) o).name())
                        && Arrays.equals(held, ((Privilege) o).roles());
            }

            @Override
            public int hashCode() {
                return (127 * "name".hashCode() ^ name.hashCode()) + (127 * "roles".hashCode() ^ Arrays.hashCode(held));
            }

            @Override
            public String toString() {
                return "@" + Privilege.class.getName() + "(name=" + name + ", roles=" + Arrays.toString(held) + ")";
            }
        };
    }
}
